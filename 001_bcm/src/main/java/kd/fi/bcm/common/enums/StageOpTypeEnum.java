package kd.fi.bcm.common.enums;

/** Operations on a stage of a flow. */
public enum StageOpTypeEnum {
    COMMIT("1", new MultiLangEnumBridge("提交", "StageOpTypeEnum_0", "fi-bcm-common")),
    APPR("2", new MultiLangEnumBridge("审批", "StageOpTypeEnum_1", "fi-bcm-common")),
    BACK("3", new MultiLangEnumBridge("退回", "StageOpTypeEnum_2", "fi-bcm-common"));

    private final String code;
    private final MultiLangEnumBridge text;

    StageOpTypeEnum(String code, MultiLangEnumBridge text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text.loadKDString();
    }

    public static StageOpTypeEnum getEnumByCode(String code) {
        for (StageOpTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
