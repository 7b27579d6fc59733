/*
 * Maps an integer confirmation status to a constant with a multilingual label: 0 is UNCONFIRM and
 * 1 is CONFIRMED. getEnum scans the constants in order to turn a stored code back into one.
 */
package kd.fi.bcm.common.enums;

/** Confirmation status of a reconciliation. */
public enum CheckStatusEnum {
    UNCONFIRM(0, new MultiLangEnumBridge("未确认", "CheckStatusEnum_0", "fi-bcm-common")),
    CONFIRMED(1, new MultiLangEnumBridge("已确认", "CheckStatusEnum_1", "fi-bcm-common"));

    public final int value;
    public final MultiLangEnumBridge name;

    CheckStatusEnum(int value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static CheckStatusEnum getEnum(int value) {
        for (CheckStatusEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        // Every other code, such as 2 or -1, is read as UNCONFIRM rather than failing.
        return UNCONFIRM;
    }
}
