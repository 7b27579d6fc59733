/*
 * Two difference kinds, AMOUNT with code 1 and RATE with code 2, each with a multilingual label.
 * getEnum scans the constants by code and returns AMOUNT for every other value, e.g. getEnum(0)
 * gives AMOUNT.
 */
package kd.fi.bcm.common.enums;

/** Kind of difference of a reconciliation. */
public enum DiffTypeEnum {
    AMOUNT(1, new MultiLangEnumBridge("金额", "DiffTypeEnum_0", "fi-bcm-common")),
    RATE(2, new MultiLangEnumBridge("比例", "DiffTypeEnum_1", "fi-bcm-common"));

    private final int value;
    private final MultiLangEnumBridge name;

    DiffTypeEnum(int value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static DiffTypeEnum getEnum(int value) {
        for (DiffTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return AMOUNT;
    }
}
