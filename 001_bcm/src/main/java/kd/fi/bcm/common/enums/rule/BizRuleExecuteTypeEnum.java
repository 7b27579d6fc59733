/*
 * Gives each rule execution scope a stored code, a short display number and a description, with
 * lookups from either string back to a constant.
 */
package kd.fi.bcm.common.enums.rule;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Where a business rule runs. */
public enum BizRuleExecuteTypeEnum {
    /**
     * Codes "0" to "2" match the key suffixes _0 to _2, unlike the enums whose label keys run one
     * below the code.
     */
    ALL("0", "ALL", new MultiLangEnumBridge("全部", "BizRuleExecuteTypeEnum_0", "fi-bcm-common")),
    RPT_ONLY("1", "RPT", new MultiLangEnumBridge("仅报表", "BizRuleExecuteTypeEnum_1", "fi-bcm-common")),
    XSYN_ONLY("2", "XSYN", new MultiLangEnumBridge("仅同步", "BizRuleExecuteTypeEnum_2", "fi-bcm-common"));

    private final String code;
    private final String showNumber;
    private final MultiLangEnumBridge description;

    BizRuleExecuteTypeEnum(String code, String showNumber, MultiLangEnumBridge description) {
        this.code = code;
        this.showNumber = showNumber;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getDescription() {
        return description.loadKDString();
    }

    /**
     * An unknown or null code yields ALL, the widest scope.
     */
    public static BizRuleExecuteTypeEnum getEnumByCode(String code) {
        for (BizRuleExecuteTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return ALL;
    }

    /**
     * Same fallback as getEnumByCode; the match is case-sensitive, so "rpt" also yields ALL rather
     * than RPT_ONLY.
     */
    public static BizRuleExecuteTypeEnum getEnumByShowNumber(String showNumber) {
        for (BizRuleExecuteTypeEnum e : values()) {
            if (e.showNumber.equals(showNumber)) {
                return e;
            }
        }
        return ALL;
    }
}
