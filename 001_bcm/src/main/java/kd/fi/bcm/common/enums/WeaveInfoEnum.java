/*
 * Holds the formula text placed in a report header for the currency, unit and date.
 */
package kd.fi.bcm.common.enums;

/** Information formulas of a report header. */
public enum WeaveInfoEnum {
    CURRENCY("=BCM_CURRENCY()"),
    UNIT("=BCM_UNIT()"),
    DATE("=BCM_DATE()");

    private final String formlua;

    WeaveInfoEnum(String formlua) {
        this.formlua = formlua;
    }

    public String getFormlua() {
        return formlua;
    }
}
