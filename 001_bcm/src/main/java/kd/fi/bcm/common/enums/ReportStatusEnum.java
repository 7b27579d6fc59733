/*
 * Pairs each report status with a one-letter stored code, a lowercase number and a localized
 * label, and maps a stored code back to its status.
 */
package kd.fi.bcm.common.enums;

/** Status of a report, as stored in reportstatus. */
public enum ReportStatusEnum {
    UNWEAVE("A", "unweave", new MultiLangEnumBridge("未编制", "ReportStatusEnum_0", "fi-bcm-common")),
    WEAVING("B", "weaving", new MultiLangEnumBridge("编制中", "ReportStatusEnum_1", "fi-bcm-common")),
    COMPLETE("C", "complete", new MultiLangEnumBridge("编制完成", "ReportStatusEnum_2", "fi-bcm-common")),
    COMMIT("D", "commit", new MultiLangEnumBridge("已提交", "ReportStatusEnum_3", "fi-bcm-common")),
    BACK("E", "back", new MultiLangEnumBridge("已退回", "ReportStatusEnum_4", "fi-bcm-common"));

    private final String status;
    private final String number;
    private final MultiLangEnumBridge text;

    ReportStatusEnum(String status, String number, MultiLangEnumBridge text) {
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

    /**
     * Loads the label on each call, so it follows the language at call time, while status and
     * number are fixed.
     */
    public String text() {
        return text.loadKDString();
    }

    /**
     * An unknown or null code falls back to UNWEAVE, so a report with no status reads as not yet
     * prepared; "D" gives COMMIT.
     */
    public static ReportStatusEnum getStatusEnumBy(String status) {
        for (ReportStatusEnum e : values()) {
            if (e.status.equals(status)) {
                return e;
            }
        }
        return UNWEAVE;
    }
}
