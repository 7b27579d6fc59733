package kd.fi.bcm.common.enums;

/** Conditions a business rule checks, by the code the rule list hands the value picker. */
public enum RuleCheckConditionEnum {
    STORAGE_TYPE("1"),
    AGG_ORPT("2");

    private final String val;

    RuleCheckConditionEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
