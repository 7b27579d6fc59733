/*
 * Marks adjustments as balanced or not, pairing an integer index with a localized name.
 */
package kd.fi.bcm.common.enums;

/** Whether an adjustment must balance. */
public enum BalanceTypeEnum {
    UNBALANCE(0, new MultiLangEnumBridge("不平衡", "BalanceTypeEnum_0", "fi-bcm-common")),
    BALANCE(1, new MultiLangEnumBridge("平衡", "BalanceTypeEnum_1", "fi-bcm-common"));

    private final int index;
    private final MultiLangEnumBridge name;

    BalanceTypeEnum(int index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Any index other than 0 or 1, e.g. 7, falls back to BALANCE, so unknown stored values are
     * treated as balanced.
     */
    public static BalanceTypeEnum getEnumByIndex(int index) {
        for (BalanceTypeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return BALANCE;
    }
}
