/*
 * Distinguishes personal from public analytics solutions by integer key, with localized names.
 */
package kd.fi.bcm.common.enums;

/** Scope of an analytics solution. */
public enum AnalyticsSolutionScopeEnum {
    SELF(1, new MultiLangEnumBridge("个人", "AnalyticsSolutionScopeEnum_0", "fi-bcm-common")),
    PUBLIC(2, new MultiLangEnumBridge("公共", "AnalyticsSolutionScopeEnum_1", "fi-bcm-common"));

    private final int key;
    private final MultiLangEnumBridge name;

    AnalyticsSolutionScopeEnum(int key, MultiLangEnumBridge name) {
        this.key = key;
        this.name = name;
    }

    public int getKey() {
        return key;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Resolves the localized name for a key, e.g. 2 gives the public name; an unknown key yields
     * an empty string rather than null.
     */
    public static String getNameByKey(int key) {
        for (AnalyticsSolutionScopeEnum e : values()) {
            if (e.key == key) {
                return e.getName();
            }
        }
        return "";
    }
}
