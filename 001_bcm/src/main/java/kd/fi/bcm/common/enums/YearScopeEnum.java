/*
 * Maps a stored string value to one of two year scopes and its display name.
 */
package kd.fi.bcm.common.enums;

/** Years a setting covers. */
public enum YearScopeEnum {
    THISYEAR("1", new MultiLangEnumBridge("本年", "YearScopeEnum_0", "fi-bcm-common")),
    ALLYEAR("2", new MultiLangEnumBridge("所有年度", "YearScopeEnum_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    YearScopeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static YearScopeEnum getEnumByType(String value) {
        for (YearScopeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        // Unknown or null values fall back to THISYEAR instead of null, so this never returns
        // null; for example "3" gives THISYEAR.
        return THISYEAR;
    }
}
