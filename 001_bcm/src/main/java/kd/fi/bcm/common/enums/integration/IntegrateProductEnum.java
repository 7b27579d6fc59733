/*
 * Gives each source product a number through getNumber(); each number is the constant name without
 * its Product suffix, in upper case, e.g. XExtendProduct gives XEXTEND. There is no lookup by
 * number.
 */
package kd.fi.bcm.common.enums.integration;

/** Products data is integrated from. */
public enum IntegrateProductEnum {
    NGProduct("NG"),
    NGACCProduct("NGACC"),
    NGFRMODELProduct("NGFRMODEL"),
    NGCMMODELProduct("NGCMMODEL"),
    NGBGMODELProduct("NGBGMODEL"),
    EASACCProduct("EASACC"),
    EASREPProduct("EASREP"),
    JQProduct("JQ"),
    JQONLINEProduct("JQONLINE"),
    MIDLIBProduct("MIDLIB"),
    EXCELIMPORTProduct("EXCELIMPORT"),
    XExtendProduct("XEXTEND");

    private final String number;

    IntegrateProductEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
