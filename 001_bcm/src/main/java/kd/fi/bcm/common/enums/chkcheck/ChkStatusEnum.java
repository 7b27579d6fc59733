/*
 * Maps a report's check status, pass, unpass or no formula, to integers 1 to 3.
 */
package kd.fi.bcm.common.enums.chkcheck;

/** Check status of a report. */
public enum ChkStatusEnum {
    PASS(1),
    UNPASS(2),
    NOFORMULA(3);

    private final int status;

    ChkStatusEnum(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
