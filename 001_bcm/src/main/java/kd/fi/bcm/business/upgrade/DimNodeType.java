package kd.fi.bcm.business.upgrade;

/**
 * What a row of a member tree stands for: a stored member, a shared member, or a virtual node shown under a
 * shared member (the shared member's children); the value is what the row's nodetype holds.
 */
public enum DimNodeType {
    STORE("0"),
    SHARE_E("1"),
    SHARE_V("2");

    private final String value;

    DimNodeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of that value; a stored member for an unknown or empty value. */
    public static DimNodeType getType(String value) {
        for (DimNodeType t : values()) {
            if (t.value.equals(value)) {
                return t;
            }
        }
        return STORE;
    }
}
