/*
 * Labels an operation's outcome as success or failure; getName asks the constant's multi-language
 * bridge for the text on every call instead of storing the string.
 */
package kd.fi.bcm.common.enums.status;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Outcome text of an operation, for logs. */
public enum ResultStatusEnum {
    SUCCESS(new MultiLangEnumBridge("成功", "ResultStatusEnum_0", "fi-bcm-common")),
    FAIL(new MultiLangEnumBridge("失败", "ResultStatusEnum_1", "fi-bcm-common"));

    private final MultiLangEnumBridge name;

    ResultStatusEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }
}
