package kd.fi.bcm.common.enums;

/** How a change is carried to a later period, as stored in changeway. */
public enum ChangewayEnum {
    NONE("0"),
    THIS("1"),
    End("2"),
    CREATE("3"),
    EARLYYEARADJUST("4");

    private final String index;

    ChangewayEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public static ChangewayEnum getChangewayEnumByIndex(String index) {
        for (ChangewayEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return NONE;
    }
}
