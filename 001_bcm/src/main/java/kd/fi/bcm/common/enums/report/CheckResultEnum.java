package kd.fi.bcm.common.enums.report;

/** Result of checking a report. */
public enum CheckResultEnum {
    SUCCESS("1"),
    FAIL("2"),
    OTHER("3");

    public final String index;

    CheckResultEnum(String index) {
        this.index = index;
    }
}
