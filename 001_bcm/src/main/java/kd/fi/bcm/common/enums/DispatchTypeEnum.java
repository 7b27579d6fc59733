package kd.fi.bcm.common.enums;

/** What a dispatch carries. */
public enum DispatchTypeEnum {
    FOMULAR("1");

    private final String value;

    DispatchTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static DispatchTypeEnum getDispatchTypeEnum(String value) {
        for (DispatchTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
