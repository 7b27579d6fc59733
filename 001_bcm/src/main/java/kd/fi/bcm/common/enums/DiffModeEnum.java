/*
 * Codes are not consecutive: 5 is ZERO, 1 and 2 are BIG and SMALL, 6 and 7 the absolute forms.
 * Each carries a multilingual label, and getEnum maps a stored code back to its constant.
 */
package kd.fi.bcm.common.enums;

/** The difference processes of a check template, by the mode values the check record takes (CheckRecord.diffProcess). */
public enum DiffModeEnum {
    ZERO(5, new MultiLangEnumBridge("取零", "DiffModeEnum_0", "fi-bcm-common")),
    BIG(1, new MultiLangEnumBridge("取大", "DiffModeEnum_1", "fi-bcm-common")),
    SMALL(2, new MultiLangEnumBridge("取小", "DiffModeEnum_2", "fi-bcm-common")),
    ABSBIG(6, new MultiLangEnumBridge("绝对取大", "DiffModeEnum_3", "fi-bcm-common")),
    ABSSMALL(7, new MultiLangEnumBridge("绝对取小", "DiffModeEnum_4", "fi-bcm-common"));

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
        // Any unmatched code, such as 3 or 4, returns ZERO, so an unknown mode cannot be told
        // apart from a real ZERO.
        return ZERO;
    }
}
