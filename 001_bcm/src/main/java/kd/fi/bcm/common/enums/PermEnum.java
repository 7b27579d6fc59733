package kd.fi.bcm.common.enums;

/**
 * Permission levels: a larger value means less access, so the stricter of two is the larger (the adjustment pages
 * combine permissions with Math.max; the report list leaves out the organisations of value 3).
 */
public enum PermEnum {
    NOPERM(3),
    READONLY(2),
    READWRITE(1);

    private final int value;

    PermEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
