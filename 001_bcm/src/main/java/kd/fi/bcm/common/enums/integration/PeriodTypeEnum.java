package kd.fi.bcm.common.enums.integration;

/** Current or previous period of a source. */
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

    public static PeriodTypeEnum getEnum(String index) {
        for (PeriodTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return CURRENT;
    }
}
