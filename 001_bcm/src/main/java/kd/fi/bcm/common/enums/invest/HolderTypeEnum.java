/*
 * Pairs each shareholding kind with a string number and a label, and turns a stored number
 * straight into its label.
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Kinds of shareholding. */
public enum HolderTypeEnum {
    /**
     * Numbers run "1" to "6" while label keys run _0 to _5, so each key is one below its number,
     * e.g. little is "4" with key HolderTypeEnum_3.
     */
    direct("1", new MultiLangEnumBridge("直接持股", "HolderTypeEnum_0", "fi-bcm-common")),
    equivalentAdd("2", new MultiLangEnumBridge("等效持股（加）", "HolderTypeEnum_1", "fi-bcm-common")),
    equivalentMulti("3", new MultiLangEnumBridge("等效持股（乘）", "HolderTypeEnum_2", "fi-bcm-common")),
    little("4", new MultiLangEnumBridge("少数股东", "HolderTypeEnum_3", "fi-bcm-common")),
    littleAdd("5", new MultiLangEnumBridge("少数股东（加）", "HolderTypeEnum_4", "fi-bcm-common")),
    littleMulti("6", new MultiLangEnumBridge("少数股东（乘）", "HolderTypeEnum_5", "fi-bcm-common"));

    private final String number;
    private final MultiLangEnumBridge name;

    HolderTypeEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Returns the label text, not the constant; an unknown or null number gives an empty string
     * rather than null.
     */
    public static String getNameByNumber(String number) {
        for (HolderTypeEnum e : values()) {
            if (e.number.equals(number)) {
                return e.getName();
            }
        }
        return "";
    }
}
