package kd.fi.bcm.common.enums.chkcheck;

/** Kinds of reports a check runs on. */
public enum CHKReportType {
    NORMALREPORT("1"),
    QUERYREPORT("2"),
    CSLREPORT("3"),
    CWPREPORT("4"),
    mergecombine("5");

    private final String sign;

    CHKReportType(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
