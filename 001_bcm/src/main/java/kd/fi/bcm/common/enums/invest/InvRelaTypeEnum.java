/*
 * Pairs each investment relation kind with a string type and a description loaded on each
 * getDesc() call, and looks a kind up by its type.
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Kinds of investment relations. */
public enum InvRelaTypeEnum {
    /**
     * Types run "1" to "8" while label keys run _0 to _7, one below the type, e.g. MinRelaType is
     * type "5" with key InvRelaTypeEnum_4.
     */
    DirectRelaType("1", new MultiLangEnumBridge("直接投资", "InvRelaTypeEnum_0", "fi-bcm-common")),
    INDirectRelaType("2", new MultiLangEnumBridge("间接投资", "InvRelaTypeEnum_1", "fi-bcm-common")),
    MultiRelaType("3", new MultiLangEnumBridge("多重投资", "InvRelaTypeEnum_2", "fi-bcm-common")),
    SameLevelRelaType("4", new MultiLangEnumBridge("同级投资", "InvRelaTypeEnum_3", "fi-bcm-common")),
    MinRelaType("5", new MultiLangEnumBridge("少数股东", "InvRelaTypeEnum_4", "fi-bcm-common")),
    CustomRelaType1("6", new MultiLangEnumBridge("自定义1", "InvRelaTypeEnum_5", "fi-bcm-common")),
    CustomRelaType2("7", new MultiLangEnumBridge("自定义2", "InvRelaTypeEnum_6", "fi-bcm-common")),
    CustomRelaType3("8", new MultiLangEnumBridge("自定义3", "InvRelaTypeEnum_7", "fi-bcm-common"));

    private final String type;
    private final MultiLangEnumBridge desc;

    InvRelaTypeEnum(String type, MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    /**
     * Unlike the built-in valueOf, this matches the type code, not the constant name, and returns
     * null for an unknown or null code instead of throwing, so callers must check for null.
     */
    public static InvRelaTypeEnum valueof(String type) {
        for (InvRelaTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
