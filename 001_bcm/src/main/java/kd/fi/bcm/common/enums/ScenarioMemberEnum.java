/*
 * Lists the preset scenario members by number with a localized label, and finds one by its number.
 */
package kd.fi.bcm.common.enums;

/** Preset scenario members. */
public enum ScenarioMemberEnum {
    ARPT("ARPT", new MultiLangEnumBridge("实际", "ScenarioMemberEnum_0", "fi-bcm-common")),
    SRPT("SRPT", new MultiLangEnumBridge("半年报", "ScenarioMemberEnum_1", "fi-bcm-common")),
    QRPT("QRPT", new MultiLangEnumBridge("季报", "ScenarioMemberEnum_2", "fi-bcm-common")),
    MRPT("MRPT", new MultiLangEnumBridge("月报", "ScenarioMemberEnum_3", "fi-bcm-common")),
    YDRPT("YDRPT", new MultiLangEnumBridge("年报", "ScenarioMemberEnum_4", "fi-bcm-common")),
    FRPT("FRPT", new MultiLangEnumBridge("预测", "ScenarioMemberEnum_5", "fi-bcm-common")),
    FA("FA", new MultiLangEnumBridge("财务分析", "ScenarioMemberEnum_6", "fi-bcm-common"));

    /**
     * Both fields are public and final, so callers read number directly; name is the bridge, and
     * getName gives the loaded text.
     */
    public final String number;
    public final MultiLangEnumBridge name;

    ScenarioMemberEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Uses an exact, case-sensitive match; any number outside the seven presets, null included,
     * returns null.
     */
    public static ScenarioMemberEnum getMemberByNumber(String number) {
        for (ScenarioMemberEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
