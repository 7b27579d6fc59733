/*
 * Gives each business rule kind a stored type, a display number and a description, and maps a
 * stored type back to a kind.
 */
package kd.fi.bcm.common.enums.rule;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Kinds of business rules. */
public enum BizRuleTypeEnum {
    // a configured rule is type "2" (the list opens "2" in the configuration editor), a script rule "1"
    CONFIG("2", "CONFIG", new MultiLangEnumBridge("配置", "BizRuleTypeEnum_0", "fi-bcm-common")),
    /**
     * Declaration order does not follow the type codes: CONFIG has ordinal 0 but type "2", so code
     * must compare types, not ordinals.
     */
    SCRIPT("1", "SCRIPT", new MultiLangEnumBridge("脚本", "BizRuleTypeEnum_1", "fi-bcm-common"));

    private final String type;
    private final String showNumber;
    private final MultiLangEnumBridge desc;

    BizRuleTypeEnum(String type, String showNumber, MultiLangEnumBridge desc) {
        this.type = type;
        this.showNumber = showNumber;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    /**
     * An unknown or null type gives CONFIG, the first constant; nothing looks a kind up by
     * showNumber.
     */
    public static BizRuleTypeEnum getEnumByType(String type) {
        for (BizRuleTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return CONFIG;
    }
}
