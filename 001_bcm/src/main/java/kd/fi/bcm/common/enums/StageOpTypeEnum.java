package kd.fi.bcm.common.enums;

/** Operations on a stage of a flow, with the toolbar item that starts each; a commit's code is the flow status it leaves ("C", submitted). */
public enum StageOpTypeEnum {
    COMMIT("C", "stagecommit", new MultiLangEnumBridge("阶段提交", "StageOpTypeEnum_0", "fi-bcm-common")),
    APPR("2", "stageappr", new MultiLangEnumBridge("阶段审核", "StageOpTypeEnum_1", "fi-bcm-common")),
    BACK("3", "stageback", new MultiLangEnumBridge("阶段驳回", "StageOpTypeEnum_2", "fi-bcm-common"));

    private final String code;
    private final String item;
    private final MultiLangEnumBridge text;

    StageOpTypeEnum(String code, String item, MultiLangEnumBridge text) {
        this.code = code;
        this.item = item;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getItem() {
        return item;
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
