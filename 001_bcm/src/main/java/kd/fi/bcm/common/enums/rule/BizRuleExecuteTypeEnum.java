package kd.fi.bcm.common.enums.rule;

/** Where a business rule runs. */
public enum BizRuleExecuteTypeEnum {
    ALL("0", "ALL"),
    RPT_ONLY("1", "RPT"),
    XSYN_ONLY("2", "XSYN");

    private final String code;
    private final String showNumber;

    BizRuleExecuteTypeEnum(String code, String showNumber) {
        this.code = code;
        this.showNumber = showNumber;
    }

    public String getCode() {
        return code;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public static BizRuleExecuteTypeEnum getEnumByCode(String code) {
        for (BizRuleExecuteTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return ALL;
    }

    public static BizRuleExecuteTypeEnum getEnumByShowNumber(String showNumber) {
        for (BizRuleExecuteTypeEnum e : values()) {
            if (e.showNumber.equals(showNumber)) {
                return e;
            }
        }
        return ALL;
    }
}
