package kd.fi.bcm.common.enums;

/** How a difference is judged against its threshold. */
public enum DiffModeEnum {
    ZERO(0, new MultiLangEnumBridge("等于零", "DiffModeEnum_0", "fi-bcm-common")),
    BIG(1, new MultiLangEnumBridge("大于", "DiffModeEnum_1", "fi-bcm-common")),
    SMALL(2, new MultiLangEnumBridge("小于", "DiffModeEnum_2", "fi-bcm-common")),
    ABSBIG(3, new MultiLangEnumBridge("绝对值大于", "DiffModeEnum_3", "fi-bcm-common")),
    ABSSMALL(4, new MultiLangEnumBridge("绝对值小于", "DiffModeEnum_4", "fi-bcm-common"));

    private final int value;
    private final MultiLangEnumBridge name;

    DiffModeEnum(int value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static DiffModeEnum getEnum(int value) {
        for (DiffModeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return ZERO;
    }
}
