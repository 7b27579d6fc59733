/*
 * Pairs each task status with a string code and a localized label. The codes are not consecutive,
 * and no constant uses "2".
 */
package kd.fi.bcm.common.enums;

/** Status of a long running task, as the merge run writes it (AbstractExecuteService: 9 aborted, 3 failed, 5 finished). */
public enum ProgressStatusEnum {
    /**
     * The declaration order differs from the code order, so values() yields the codes 1, 5, 3, 4,
     * 9 in that order.
     */
    PROCESSING("1", new MultiLangEnumBridge("执行中", "ProgressStatusEnum_0", "fi-bcm-common")),
    SUCCESS("5", new MultiLangEnumBridge("成功", "ProgressStatusEnum_1", "fi-bcm-common")),
    FAIL("3", new MultiLangEnumBridge("失败", "ProgressStatusEnum_2", "fi-bcm-common")),
    TERMING("4", new MultiLangEnumBridge("终止中", "ProgressStatusEnum_3", "fi-bcm-common")),
    TERMINATION("9", new MultiLangEnumBridge("已终止", "ProgressStatusEnum_4", "fi-bcm-common"));

    private final String code;
    private final MultiLangEnumBridge text;

    ProgressStatusEnum(String code, MultiLangEnumBridge text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text.loadKDString();
    }
}
