/*
 * Maps the three stages of a template formula sync to "0", "1" and "2", which can also be read
 * through the public index field.
 */
package kd.fi.bcm.common.enums;

/** Status of syncing template formulas. */
public enum TemplateSyncFormulaStatusEnum {
    READYTOEXECUTE("0"),
    INEXECUTION("1"),
    EXECUTED("2");

    public final String index;

    TemplateSyncFormulaStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
