/*
 * Lists the seven account types, each pairing the code stored in accounttype with a localized
 * display name that getName resolves through loadKDString on every call.
 */
package kd.fi.bcm.common.enums;

/** Type of an account, as stored in accounttype. */
public enum AccountTypeEnum {
    ASSETS("1", new MultiLangEnumBridge("资产", "AccountTypeEnum_0", "fi-bcm-common")),
    DEBT("2", new MultiLangEnumBridge("负债", "AccountTypeEnum_1", "fi-bcm-common")),
    RIGHTS("3", new MultiLangEnumBridge("权益", "AccountTypeEnum_2", "fi-bcm-common")),
    LOSS("4", new MultiLangEnumBridge("损益", "AccountTypeEnum_3", "fi-bcm-common")),
    CASHFLOW("5", new MultiLangEnumBridge("现金流量", "AccountTypeEnum_4", "fi-bcm-common")),
    UNFINNANCE("6", new MultiLangEnumBridge("非财务", "AccountTypeEnum_5", "fi-bcm-common")),
    EXCHANGERATE("7", new MultiLangEnumBridge("汇率", "AccountTypeEnum_6", "fi-bcm-common"));

    public final String index;
    public final MultiLangEnumBridge name;

    AccountTypeEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    /**
     * Returns the same value as the public index field.
     */
    public String getOIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Linear scan on the stored code, e.g. "5" gives CASHFLOW; an unknown or null code returns
     * null, so the result needs a null check.
     */
    public static AccountTypeEnum getEnum(String index) {
        for (AccountTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
