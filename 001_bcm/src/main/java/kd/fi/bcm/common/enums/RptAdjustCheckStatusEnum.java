/*
 * Maps the four check states of an adjustment to string codes "0" to "3", with "0" meaning not
 * checked.
 */
package kd.fi.bcm.common.enums;

/** Check status of an adjustment. */
public enum RptAdjustCheckStatusEnum {
    NOTCHECKED("0"),
    SUCCESS("1"),
    FAIL("2"),
    FAILCANCOMMIT("3");

    private final String status;

    RptAdjustCheckStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
