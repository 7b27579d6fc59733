/*
 * Pairs each adjustment status with a stored code, a lowercase number and a localized label, and
 * finds a status either by its code or by its number.
 */
package kd.fi.bcm.common.enums;

/** Status of an adjustment, as stored in status ("3", "4" and "5" lock it). */
public enum RptAdjustStatusEnum {
    /**
     * The resource ids do not follow code order (BACK uses _4, COMMIT uses _2, TEMPSAVE uses _0),
     * so match labels by id and not by position.
     */
    SAVE("1", "save", new MultiLangEnumBridge("保存", "RptAdjustStatusEnum_1", "fi-bcm-common")),
    BACK("2", "back", new MultiLangEnumBridge("已退回", "RptAdjustStatusEnum_4", "fi-bcm-common")),
    AUDIT("3", "audit", new MultiLangEnumBridge("已审核", "RptAdjustStatusEnum_3", "fi-bcm-common")),
    COMMIT("4", "commit", new MultiLangEnumBridge("已提交", "RptAdjustStatusEnum_2", "fi-bcm-common")),
    RATIFY("5", "ratify", new MultiLangEnumBridge("已批准", "RptAdjustStatusEnum_5", "fi-bcm-common")),
    TEMPSAVE("6", "tempsave", new MultiLangEnumBridge("暂存", "RptAdjustStatusEnum_0", "fi-bcm-common")),
    CANCEL_COMMIT("7", "cancelcommit", new MultiLangEnumBridge("撤销提交", "RptAdjustStatusEnum_6", "fi-bcm-common")),
    CANCEL_RATIFY("8", "cancelratify", new MultiLangEnumBridge("撤销批准", "RptAdjustStatusEnum_7", "fi-bcm-common"));

    private final String status;
    private final String number;
    private final MultiLangEnumBridge text;

    RptAdjustStatusEnum(String status, String number, MultiLangEnumBridge text) {
        this.status = status;
        this.number = number;
        this.text = text;
    }

    public String status() {
        return status;
    }

    public String number() {
        return number;
    }

    public String text() {
        return text.loadKDString();
    }

    /**
     * Returns null for an unknown or null code, whereas ReportStatusEnum falls back to a default;
     * for example, "6" gives TEMPSAVE.
     */
    public static RptAdjustStatusEnum getStatusEnumBy(String status) {
        for (RptAdjustStatusEnum e : values()) {
            if (e.status.equals(status)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Matches the lowercase number case-sensitively: "cancelcommit" gives CANCEL_COMMIT, and
     * "Commit" returns null.
     */
    public static RptAdjustStatusEnum getStatusByNumber(String number) {
        for (RptAdjustStatusEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
