package kd.fi.bcm.business.disclosure.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The unit amounts of a module are shown in: its type (as stored in the unit setting), name and how many
 * yuan one unit is.
 */
public enum DataPatternEnum {
    YUAN("1", new MultiLangEnumBridge("元", "DataPatternEnum_0", "fi-bcm-business"), 1),
    THOUSAND("2", new MultiLangEnumBridge("千元", "DataPatternEnum_1", "fi-bcm-business"), 1000),
    TEN_THOUSAND("3", new MultiLangEnumBridge("万元", "DataPatternEnum_2", "fi-bcm-business"), 10000),
    MILLION("4", new MultiLangEnumBridge("百万元", "DataPatternEnum_3", "fi-bcm-business"), 1000000),
    HUNDRED_MILLION("5", new MultiLangEnumBridge("亿元", "DataPatternEnum_4", "fi-bcm-business"), 100000000);

    private final String type;
    private final MultiLangEnumBridge name;
    private final int ratio;

    DataPatternEnum(String type, MultiLangEnumBridge name, int ratio) {
        this.type = type;
        this.name = name;
        this.ratio = ratio;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name.loadKDString();
    }

    public int getRatio() {
        return ratio;
    }

    /** The unit of that type; yuan for an unknown type. */
    public static DataPatternEnum getDataPatternByType(String type) {
        for (DataPatternEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return YUAN;
    }
}
