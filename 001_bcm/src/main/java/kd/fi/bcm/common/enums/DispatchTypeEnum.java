/*
 * Maps the stored execoperation codes "1" to "10" to the operations a scheduled plan can run, each
 * with a multilingual label. getDispatchTypeEnum turns a stored code back into its operation, and
 * getName loads the label text on each call.
 */
package kd.fi.bcm.common.enums;

/** Operations a scheduled plan runs, as stored in execoperation. */
public enum DispatchTypeEnum {
    MERGE("1", new MultiLangEnumBridge("合并", "DispatchTypeEnum_0", "fi-bcm-common")),
    CALCULATE("2", new MultiLangEnumBridge("计算", "DispatchTypeEnum_1", "fi-bcm-common")),
    INTEGRATION("3", new MultiLangEnumBridge("集成", "DispatchTypeEnum_2", "fi-bcm-common")),
    FOMULAR("4", new MultiLangEnumBridge("公式", "DispatchTypeEnum_3", "fi-bcm-common")),
    PERIODMANAGE("5", new MultiLangEnumBridge("期间管理", "DispatchTypeEnum_4", "fi-bcm-common")),
    BATCHEXPORT("6", new MultiLangEnumBridge("批量导出", "DispatchTypeEnum_5", "fi-bcm-common")),
    BASEDATA("7", new MultiLangEnumBridge("基础资料", "DispatchTypeEnum_6", "fi-bcm-common")),
    MERGETASK("8", new MultiLangEnumBridge("合并任务", "DispatchTypeEnum_7", "fi-bcm-common")),
    MERGEFLOW("9", new MultiLangEnumBridge("合并流程", "DispatchTypeEnum_8", "fi-bcm-common")),
    /**
     * Codes are whole strings, so "10" is matched as a unit and never taken for "1".
     */
    COPYINVEST("10", new MultiLangEnumBridge("复制投资", "DispatchTypeEnum_9", "fi-bcm-common"));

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
        // There is no default operation: an unknown code or null gives null, so callers must check
        // the result before use.
        return null;
    }
}
