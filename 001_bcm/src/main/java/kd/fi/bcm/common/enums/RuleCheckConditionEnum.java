package kd.fi.bcm.common.enums;

/** Conditions a business rule checks. */
public enum RuleCheckConditionEnum {
    STORAGE_TYPE("storagetype"),
    AGG_ORPT("aggoprt");

    private final String val;

    RuleCheckConditionEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
