/*
 * Holds the integer statuses an adjustment operation's progress record can take, each with display
 * text, and maps a stored integer back to its constant.
 */
package kd.fi.bcm.common.enums.adjust;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Status of an adjustment operation, as its progress record stores it: "1" a new run
 * (AdjustOperationThreadHelper), "3" failed and "5" succeeded (AdjustOperationProgressPlugin).
 */
public enum AdjustOperationStatusEnum {
    /**
     * Declared in the order 1, 5, 3, 2, so ordinal() does not match the stored status.
     */
    STARTSTATUS(1, new MultiLangEnumBridge("开始", "AdjustOperationStatusEnum_0", "fi-bcm-common")),
    SUCCESSSTATUS(5, new MultiLangEnumBridge("成功", "AdjustOperationStatusEnum_1", "fi-bcm-common")),
    ERRORSTATUS(3, new MultiLangEnumBridge("失败", "AdjustOperationStatusEnum_2", "fi-bcm-common")),
    RECOMPUTEDATASTATUS(2, new MultiLangEnumBridge("数据需重算", "AdjustOperationStatusEnum_3", "fi-bcm-common"));

    private final int status;
    private final MultiLangEnumBridge text;

    AdjustOperationStatusEnum(int status, MultiLangEnumBridge text) {
        this.status = status;
        this.text = text;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Loaded anew on each call.
     */
    public String getText() {
        return text.loadKDString();
    }

    /**
     * Returns null for 4 or any other value not among 1, 2, 3 and 5.
     */
    public static AdjustOperationStatusEnum getStatusByIndex(int status) {
        for (AdjustOperationStatusEnum e : values()) {
            if (e.status == status) {
                return e;
            }
        }
        return null;
    }
}
