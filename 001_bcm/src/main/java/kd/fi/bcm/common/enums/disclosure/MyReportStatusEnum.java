/*
 * Maps disclosure report statuses to stored strings "0" to "4", each with a text bridge, and
 * resolves a stored string back to its status.
 */
package kd.fi.bcm.common.enums.disclosure;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Status of a disclosure report. */
public enum MyReportStatusEnum {
    UNCOMMIT("0", new MultiLangEnumBridge("未提交", "MyReportStatusEnum_0", "fi-bcm-common")),
    COMMITED("1", new MultiLangEnumBridge("已提交", "MyReportStatusEnum_1", "fi-bcm-common")),
    AUDITED("2", new MultiLangEnumBridge("已审核", "MyReportStatusEnum_2", "fi-bcm-common")),
    UNARCHIVE("3", new MultiLangEnumBridge("未归档", "MyReportStatusEnum_3", "fi-bcm-common")),
    ARCHIVED("4", new MultiLangEnumBridge("已归档", "MyReportStatusEnum_4", "fi-bcm-common"));

    /**
     * Public fields with no getters; the text comes from calling loadKDString on bridge.
     */
    public final String value;
    public final MultiLangEnumBridge bridge;

    MyReportStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public static MyReportStatusEnum getStatusEnumByValue(String value) {
        for (MyReportStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        // Unknown or null values default to UNCOMMIT instead of null, so "9" is read as not
        // committed.
        return UNCOMMIT;
    }
}
