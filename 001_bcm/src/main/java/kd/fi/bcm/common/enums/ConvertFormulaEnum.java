/*
 * Three preset formula constants, each carrying a string code "1" to "3" in its public index
 * field.
 */
package kd.fi.bcm.common.enums;

/** Preset conversion formulas. */
public enum ConvertFormulaEnum {
    BALANCE1("1"),
    PROFITLOSS1("2"),
    RIGHTS1("3");

    public final String index;

    ConvertFormulaEnum(String index) {
        this.index = index;
    }
}
