/*
 * Lists the preset currency members by number ("Currency", "EC", "DC", "PC", "OC"), each with a
 * multilingual label. Number and label are public fields as well as getters, and getName loads the
 * label text on each call. No lookup from a number back to a constant exists here.
 */
package kd.fi.bcm.common.enums;

/** Preset currency members. */
public enum CurrencyEnum {
    CURRENCY("Currency", new MultiLangEnumBridge("币种", "CurrencyEnum_0", "fi-bcm-common")),
    EC("EC", new MultiLangEnumBridge("组织本位币", "CurrencyEnum_1", "fi-bcm-common")),
    DC("DC", new MultiLangEnumBridge("默认币种", "CurrencyEnum_2", "fi-bcm-common")),
    PC("PC", new MultiLangEnumBridge("上级本位币", "CurrencyEnum_3", "fi-bcm-common")),
    OC("OC", new MultiLangEnumBridge("原币", "CurrencyEnum_4", "fi-bcm-common"));

    public final String number;
    public final MultiLangEnumBridge name;

    CurrencyEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }
}
