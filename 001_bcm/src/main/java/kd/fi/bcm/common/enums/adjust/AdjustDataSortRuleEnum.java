/*
 * Maps two sort rules for adjustment data to the stored strings "1" and "2".
 */
package kd.fi.bcm.common.enums.adjust;

/** How adjustment data is sorted. */
public enum AdjustDataSortRuleEnum {
    SEQ_SORT("1"),
    GROUPSEQ_SORT("2");

    private final String value;

    AdjustDataSortRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
