package kd.fi.bcm.common.enums;

/** Permission levels: a smaller value means less access. */
public enum PermEnum {
    NOPERM(1),
    READONLY(2),
    READWRITE(3);

    private final int value;

    PermEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
