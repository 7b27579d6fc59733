package kd.fi.bcm.common.enums;

/** Execution status of a business rule. */
public enum BRExecStatusEnum {
    EXECUTING("1"),
    SUCCESS("2"),
    FAILED("3");

    private final String index;

    BRExecStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
