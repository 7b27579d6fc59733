package kd.fi.bcm.common.enums.chkcheck;

/** Where a check was started. */
public enum ChkSourceEnum {
    REPORT,
    MERGE,
    CHECK_REPORT,
    RECHECK_REPORT,
    INTELLIGENT_SCHEDULE;
}
