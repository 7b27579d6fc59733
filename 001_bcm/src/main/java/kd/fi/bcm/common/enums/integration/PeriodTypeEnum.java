package kd.fi.bcm.common.enums.integration;

/**
 * Period type of the target report when reports are pushed to EAS: the index is what the push
 * scheme stores, the value is the period type code written to the EAS interface table
 * (fperiodtype).
 */
public enum PeriodTypeEnum {
    MONTH("0", 1),
    QUARTER("1", 2),
    HALFYEAR("2", 3),
    YEAR("3", 4);

    private final String index;
    private final int value;

    PeriodTypeEnum(String index, int value) {
        this.index = index;
        this.value = value;
    }

    public String getIndex() {
        return index;
    }

    /** Period type code of EAS. */
    public int getValue() {
        return value;
    }

    /** The type stored as index; MONTH when none matches. */
    public static PeriodTypeEnum getEnum(String index) {
        for (PeriodTypeEnum e : values()) {
            if (e.index.equals(index) || e.name().equalsIgnoreCase(index)) {
                return e;
            }
        }
        return MONTH;
    }
}
