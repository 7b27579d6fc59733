/*
 * Maps the current period to index "0" and the previous one to "1".
 */
package kd.fi.bcm.common.enums;

/** Current or previous period. */
public enum PeriodTypeEnum {
    CURRENT("0"),
    PRE("1");

    private final String index;

    PeriodTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
