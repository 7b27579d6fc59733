/*
 * Chooses which reports a check covers, stored as Integer 0, 1 or 2.
 */
package kd.fi.bcm.common.enums.chkcheck;

/** Which reports a check covers. */
public enum ChkCheckReportModeEnum {
    MIX(0),
    ONLY_ERPT(1),
    ONLY_NON_ERPT(2);

    private final Integer mode;

    ChkCheckReportModeEnum(Integer mode) {
        this.mode = mode;
    }

    public Integer getMode() {
        return mode;
    }
}
