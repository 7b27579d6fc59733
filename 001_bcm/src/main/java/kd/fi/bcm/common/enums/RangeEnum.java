/*
 * Lists member ranges, each with an int scope value and a localized label. getRangeByVal turns a
 * stored scope back into a range, and buildScopeShowName uses it to write a member's name followed
 * by its range label.
 */
package kd.fi.bcm.common.enums;

/** Range of members around a chosen member; the value is what is stored as scope. */
public enum RangeEnum {
    VALUE_10(10, new MultiLangEnumBridge("自身", "RangeEnum_0", "fi-bcm-common")),
    VALUE_20(20, new MultiLangEnumBridge("直接子级", "RangeEnum_1", "fi-bcm-common")),
    VALUE_30(30, new MultiLangEnumBridge("自身及直接子级", "RangeEnum_2", "fi-bcm-common")),
    VALUE_40(40, new MultiLangEnumBridge("所有子级", "RangeEnum_3", "fi-bcm-common")),
    VALUE_50(50, new MultiLangEnumBridge("自身及所有子级", "RangeEnum_4", "fi-bcm-common")),
    VALUE_60(60, new MultiLangEnumBridge("所有同级", "RangeEnum_5", "fi-bcm-common")),
    VALUE_70(70, new MultiLangEnumBridge("自身及所有同级", "RangeEnum_6", "fi-bcm-common")),
    VALUE_80(80, new MultiLangEnumBridge("一级", "RangeEnum_7", "fi-bcm-common")),
    VALUE_90(90, new MultiLangEnumBridge("所有明细", "RangeEnum_8", "fi-bcm-common")),
    VALUE_100(100, new MultiLangEnumBridge("明细自身及一级", "RangeEnum_9", "fi-bcm-common")),
    VALUE_110(110, new MultiLangEnumBridge("非明细自身及子级", "RangeEnum_10", "fi-bcm-common")),
    /**
     * Values 10000 and 20000 sit outside the steps of ten, and their labels name static and
     * dynamic lists rather than ranges around one member.
     */
    VALUE_10000(10000, new MultiLangEnumBridge("静态列表", "RangeEnum_11", "fi-bcm-common")),
    VALUE_20000(20000, new MultiLangEnumBridge("动态列表", "RangeEnum_12", "fi-bcm-common"));

    private final int value;
    private final MultiLangEnumBridge name;

    RangeEnum(int value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /** The value as text, as a range is written after a member number ("A@20"). */
    public String getNumber() {
        return String.valueOf(value);
    }

    /**
     * Returns null for a scope that matches no constant, for example 15, so callers must check the
     * result.
     */
    public static RangeEnum getRangeByVal(int value) {
        for (RangeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }

    /** Appends "name" for a single member, else "name的range name", then a separator. */
    public static void buildScopeShowName(StringBuilder sb, String name, int scope) {
        // Example: name "A" with scope 20 appends "A的", then the VALUE_20 label, then ","; scope
        // 10 or an unknown 15 appends just "A,". The separator is always added, so a caller that
        // joins several members must trim the last one.
        RangeEnum range = getRangeByVal(scope);
        sb.append(name);
        if (range != null && range != VALUE_10) {
            sb.append("的").append(range.getName());
        }
        sb.append(',');
    }
}
