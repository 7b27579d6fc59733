package kd.fi.bcm.common.enums;

/** Whether a business rule was changed since it was committed. */
public enum BizRuleRunStatusEnum {
    COMMITED("1"),
    MODIFIED("2");

    private final String index;

    BizRuleRunStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
