package kd.fi.bcm.common.enums;

/** What a dispatch carries. */
public enum DispatchTypeEnum {
    FOMULAR("1", new MultiLangEnumBridge("公式", "DispatchTypeEnum_0", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    DispatchTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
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
