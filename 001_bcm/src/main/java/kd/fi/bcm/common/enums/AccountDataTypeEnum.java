package kd.fi.bcm.common.enums;

/** Data type of an account. */
public enum AccountDataTypeEnum {
    TEXT(4),
    RATIO(3),
    DATE(5);

    private final int index;

    AccountDataTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
