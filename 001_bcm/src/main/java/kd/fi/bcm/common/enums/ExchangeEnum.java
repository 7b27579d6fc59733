/*
 * Maps the stored exchange codes "0" to "4" to the rate that converts an account, each with a
 * multilingual label; index and label are public fields.
 */
package kd.fi.bcm.common.enums;

/** Which rate converts an account, as stored in exchange. */
public enum ExchangeEnum {
    NONE("0", new MultiLangEnumBridge("不折算", "ExchangeEnum_0", "fi-bcm-common")),
    TERMINAL("1", new MultiLangEnumBridge("期末汇率", "ExchangeEnum_1", "fi-bcm-common")),
    AVERAGE("2", new MultiLangEnumBridge("平均汇率", "ExchangeEnum_2", "fi-bcm-common")),
    ONE("3", new MultiLangEnumBridge("汇率为一", "ExchangeEnum_3", "fi-bcm-common")),
    CUSTOM("4", new MultiLangEnumBridge("自定义汇率", "ExchangeEnum_4", "fi-bcm-common"));

    public final String index;
    public final MultiLangEnumBridge name;

    ExchangeEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Exact string comparison, so " 1" with a space does not match TERMINAL.
     */
    public static ExchangeEnum getExchangeEnumByIndex(String index) {
        for (ExchangeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        // Any unmatched code, null included, reads as NONE, e.g. "5" gives NONE.
        return NONE;
    }
}
