package kd.fi.bcm.common.enums.innertrade;

/** Status of an internal trade report. */
public enum IntrReportStatusEnum {
    UNWEAVE("A"),
    EDITING("B"),
    COMPLETE("C"),
    REPORTED("D"),
    REJECTED("E");

    public final String value;

    IntrReportStatusEnum(String value) {
        this.value = value;
    }
}
