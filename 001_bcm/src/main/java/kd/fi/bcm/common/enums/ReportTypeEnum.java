/*
 * Maps the organisation report kinds to string codes "0" to "4".
 */
package kd.fi.bcm.common.enums;

/** Kinds of organisation reports. */
public enum ReportTypeEnum {
    ALL("0"),
    YEAR("1"),
    MONTH("2"),
    ORGTABLE("3"),
    ORGCHART("4");

    private final String value;

    ReportTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * An unknown or null code falls back to ALL, whose code is "0", and never returns null.
     */
    public static ReportTypeEnum getReportTypeEnum(String value) {
        for (ReportTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return ALL;
    }
}
