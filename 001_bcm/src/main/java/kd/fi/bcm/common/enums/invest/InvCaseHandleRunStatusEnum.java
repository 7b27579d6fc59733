/*
 * Codes each outcome of running an investment case as "1" success, "2" fail or "3" recall, read
 * via getIndex().
 */
package kd.fi.bcm.common.enums.invest;

/** Status of running an investment case. */
public enum InvCaseHandleRunStatusEnum {
    SUCCESS("1"),
    FAIL("2"),
    RECALL("3");

    private final String index;

    InvCaseHandleRunStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
