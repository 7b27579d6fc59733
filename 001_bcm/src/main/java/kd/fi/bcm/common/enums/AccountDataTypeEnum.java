/*
 * Holds three account data types, each tagged with a fixed integer index read through getIndex.
 */
package kd.fi.bcm.common.enums;

/** Data type of an account. */
public enum AccountDataTypeEnum {
    TEXT(3),
    DATE(4),
    RATIO(5);

    private final int index;

    AccountDataTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
