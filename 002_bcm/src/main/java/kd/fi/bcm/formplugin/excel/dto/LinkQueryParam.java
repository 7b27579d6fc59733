/*
 * Pairs the id of the form to open with the report query parameter, which is passed as one string,
 * for a linked query.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 联查参数
 */
public class LinkQueryParam {
    private String formId;
    private String reportQueryParam;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getReportQueryParam() {
        return reportQueryParam;
    }

    public void setReportQueryParam(String reportQueryParam) {
        this.reportQueryParam = reportQueryParam;
    }
}
