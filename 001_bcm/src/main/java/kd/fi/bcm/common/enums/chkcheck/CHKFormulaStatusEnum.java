package kd.fi.bcm.common.enums.chkcheck;

/** Whether a check formula is enabled. */
public enum CHKFormulaStatusEnum {
    disable("0"),
    enable("1");

    private final String index;

    CHKFormulaStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
