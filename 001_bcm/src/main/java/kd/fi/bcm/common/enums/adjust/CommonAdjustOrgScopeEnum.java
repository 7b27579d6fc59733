/*
 * Maps the stored keys "1" and "2" to the self-level and detail org scopes, and decides which
 * scopes a process may offer.
 */
package kd.fi.bcm.common.enums.adjust;

import java.util.Arrays;
import java.util.List;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Org scope of a common adjustment. */
public enum CommonAdjustOrgScopeEnum {
    SELF("1", new MultiLangEnumBridge("本级", "CommonAdjustOrgScopeEnum_0", "fi-bcm-common")),
    BASE("2", new MultiLangEnumBridge("明细", "CommonAdjustOrgScopeEnum_1", "fi-bcm-common"));

    private final String key;
    private final MultiLangEnumBridge name;

    CommonAdjustOrgScopeEnum(String key, MultiLangEnumBridge name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Same text as getName; both load the name bridge.
     */
    public String getText() {
        return name.loadKDString();
    }

    /**
     * Exact key match; a null or unknown key returns null.
     */
    public static CommonAdjustOrgScopeEnum search(String key) {
        for (CommonAdjustOrgScopeEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }

    /** The scopes offered for a process: an elimination process offers only its own level. */
    public static List<CommonAdjustOrgScopeEnum> createOrgScopeEnum(String processNumber) {
        // For example "EJE" gives only SELF, while "ADJ", "eje" or null give both; the returned
        // list is fixed-size, so adding or removing elements throws.
        return processNumber != null && processNumber.startsWith("E") ? Arrays.asList(SELF) : Arrays.asList(values());
    }
}
