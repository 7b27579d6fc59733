/*
 * Names the two working-paper kinds by a string number; WorkPaperTypeEnum.getList compares against
 * EASY's number.
 */
package kd.fi.bcm.common.enums;

/** Kinds of working papers. */
public enum WorkPaperEnum {
    EASY("EASY"),
    USERDEFINED("USERDEFINED");

    private final String number;

    WorkPaperEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
