/*
 * Codes report templates as "0" NORMAL or "1" CSTE through the public index field.
 */
package kd.fi.bcm.common.enums.report;

/** Kinds of report templates. */
public enum ReportType {
    NORMAL("0"),
    CSTE("1");

    public final String index;

    ReportType(String index) {
        this.index = index;
    }
}
