package kd.fi.bcm.common.enums;

/** Where a dimension stands on a sheet. */
public enum PositionTypeEnum {
    ONROW(1),
    ONCOL(2),
    ONCROSS(3);

    private final int value;

    PositionTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
