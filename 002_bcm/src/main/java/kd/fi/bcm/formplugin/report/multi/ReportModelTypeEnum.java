package kd.fi.bcm.formplugin.report.multi;

/** What a report tab shows: the template on its own, or a report (the template with its data). */
public enum ReportModelTypeEnum {
    TEMPLATE,
    REPORT
}
