/*
 * Lists adjustment operations, each with a logged integer value, an operation key and a display
 * name. getEnumByValue and getEnumByOperation resolve a stored value, or an operation or toolbar
 * key, back to a constant by a linear scan over values(). Both return null when nothing matches.
 */
package kd.fi.bcm.common.enums.adjust;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Operations on adjustments, as logged in operationtype; flow-controlled ones move the adjustment through its statuses. */
public enum AdjustOperTypeEnum {
    /**
     * The operation strings are the keys getEnumByOperation matches, so renaming one changes which
     * requests resolve.
     */
    SAVEOPERATION(1, "save", new MultiLangEnumBridge("保存", "AdjustOperTypeEnum_0", "fi-bcm-common"), false),
    DELETEOPERATION(2, "delete", new MultiLangEnumBridge("删除", "AdjustOperTypeEnum_1", "fi-bcm-common"), false),
    AUDITOPERATION(3, "audit", new MultiLangEnumBridge("审核", "AdjustOperTypeEnum_2", "fi-bcm-common"), true),
    BACKOPERATION(4, "back", new MultiLangEnumBridge("退回", "AdjustOperTypeEnum_3", "fi-bcm-common"), true),
    RATIFYOPERATION(5, "ratify", new MultiLangEnumBridge("批准", "AdjustOperTypeEnum_4", "fi-bcm-common"), true),
    CANCELRATIFYOPERATION(6, "cancelratify", new MultiLangEnumBridge("撤销批准", "AdjustOperTypeEnum_5", "fi-bcm-common"), true),
    CANCELCOMITOPERATION(7, "cancelcommit", new MultiLangEnumBridge("撤销提交", "AdjustOperTypeEnum_6", "fi-bcm-common"), true),
    SHAREOPERATION(8, "share", new MultiLangEnumBridge("共享", "AdjustOperTypeEnum_7", "fi-bcm-common"), false),
    CHARGEOPERATION(9, "charge", new MultiLangEnumBridge("冲销", "AdjustOperTypeEnum_8", "fi-bcm-common"), false),
    PERIODCONTINUEOPERATION(10, "periodcontinue", new MultiLangEnumBridge("期间延续", "AdjustOperTypeEnum_9", "fi-bcm-common"), false),
    YEARCONTINUEOPERATION(11, "yearcontinue", new MultiLangEnumBridge("年度延续", "AdjustOperTypeEnum_10", "fi-bcm-common"), false),
    CREATEAUTOOPERATION(12, "createauto", new MultiLangEnumBridge("自动生成", "AdjustOperTypeEnum_11", "fi-bcm-common"), false),
    CREATE_LINKAGE_OPERATION(13, "createlinkage", new MultiLangEnumBridge("联动生成", "AdjustOperTypeEnum_12", "fi-bcm-common"), false),
    CHECKTARLINKREPEATOPERATION(14, "checktarlinkrepeat", new MultiLangEnumBridge("联动重复校验", "AdjustOperTypeEnum_13", "fi-bcm-common"), false),
    BATCHCREATEINVESTOPERATION(15, "batchcreateinvest", new MultiLangEnumBridge("批量生成投资", "AdjustOperTypeEnum_14", "fi-bcm-common"), false),
    /**
     * COMMIT takes value 16 though it is declared last, so the values, not ordinal(), are the
     * stored codes; values 1 to 16 are each used once.
     */
    COMITOPERATION(16, "commit", new MultiLangEnumBridge("提交", "AdjustOperTypeEnum_15", "fi-bcm-common"), true);

    private final int value;
    private final String operation;
    private final MultiLangEnumBridge name;
    /**
     * True for exactly six entries: audit, back, ratify, cancelratify, cancelcommit and commit.
     */
    private final boolean flowControl;

    AdjustOperTypeEnum(int value, String operation, MultiLangEnumBridge name, boolean flowControl) {
        this.value = value;
        this.operation = operation;
        this.name = name;
        this.flowControl = flowControl;
    }

    public int getValue() {
        return value;
    }

    public String getOperation() {
        return operation;
    }

    public String getName() {
        return name.loadKDString();
    }

    public boolean isFlowControl() {
        return flowControl;
    }

    /**
     * Returns null for any value outside 1 to 16.
     */
    public static AdjustOperTypeEnum getEnumByValue(int value) {
        for (AdjustOperTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }

    /** By operation, or by the adjustment list's toolbar key of it (btn_submit, btn_cancel_submit, btn_audit, ...). */
    public static AdjustOperTypeEnum getEnumByOperation(String operation) {
        // Toolbar keys are normalized before matching: "btn_cancel_submit" becomes
        // "cancel_submit", then "cancelsubmit", then "cancelcommit", and "btn_submit" becomes
        // "commit". Other strings, and null, are matched unchanged.
        String op = operation != null && operation.startsWith("btn_")
                ? operation.substring(4).replace("_", "").replace("submit", "commit") : operation;
        for (AdjustOperTypeEnum e : values()) {
            // Exact, case-sensitive match; a null or unknown operation returns null because
            // equals(null) is false.
            if (e.operation.equals(op)) {
                return e;
            }
        }
        return null;
    }
}
