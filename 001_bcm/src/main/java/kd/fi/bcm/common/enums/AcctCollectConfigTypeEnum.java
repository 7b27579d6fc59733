/*
 * Gives each account collection setting the number it is stored under; only isstringcheck is
 * defined.
 */
package kd.fi.bcm.common.enums;

/** Settings of account data collection. */
public enum AcctCollectConfigTypeEnum {
    ISSTRINGCHECK("isstringcheck");

    private final String number;

    AcctCollectConfigTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
