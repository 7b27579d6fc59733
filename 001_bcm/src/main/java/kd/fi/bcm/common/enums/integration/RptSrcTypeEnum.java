/*
 * Maps each report source kind to "1" or "2" and back again.
 */
package kd.fi.bcm.common.enums.integration;

/** Kinds of report sources. */
public enum RptSrcTypeEnum {
    REPORT("1"),
    FORMULA("2");

    private final String value;

    RptSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * An unknown code, or null since equals(null) is false, returns REPORT.
     */
    public static RptSrcTypeEnum getEnum(String value) {
        for (RptSrcTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return REPORT;
    }
}
