/*
 * Maps relative fiscal years to the member numbers "CurrentYear" and "LastYear", each with a
 * multilingual label. The two static helpers return those numbers, so callers need no constant to
 * get them.
 */
package kd.fi.bcm.common.enums;

/** Relative fiscal years. */
public enum FyEnum {
    CURRENT("CurrentYear", new MultiLangEnumBridge("本年", "FyEnum_0", "fi-bcm-common")),
    PRE("LastYear", new MultiLangEnumBridge("上年", "FyEnum_1", "fi-bcm-common"));

    public final String index;
    public final MultiLangEnumBridge name;

    FyEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static String getCurrentYearStr() {
        return CURRENT.index;
    }

    public static String getLastYearStr() {
        return PRE.index;
    }
}
