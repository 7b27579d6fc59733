package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * One adjustment (bcm_rptadjust): its header, common and spread dimensions and the sheet data.
 */
public class AdjustModel extends RptAdjustTemplateModel {

    private static final long serialVersionUID = 1L;

    public AdjustModel() {
        super("bcm_rptadjust");
    }

    public long getYearId() {
        return getLongValue("year");
    }

    public void setYearId(long yearId) {
        put("year", yearId);
    }

    public long getPeriodId() {
        return getLongValue("period");
    }

    public void setPeriodId(long periodId) {
        put("period", periodId);
    }

    public long getAudittrail() {
        return getLongValue("audittrail");
    }

    public void setAudittrail(long audittrail) {
        put("audittrail", audittrail);
    }

    public Long getBelongOrg() {
        return getLongValue("belongorg");
    }

    public void setBelongOrg(long belongOrg) {
        put("belongorg", belongOrg);
    }

    public long getCheckrecordId() {
        return getLongValue("checkrecord");
    }

    public String getEntrySource() {
        return (String) get("entrysource");
    }

    public void setEntrySource(String entrySource) {
        put("entrysource", entrySource);
    }

    public long getLinkagelinksourceId() {
        return getLongValue("linkagelinksource");
    }

    public void setLinkagelinksourceId(long linkagelinksourceId) {
        put("linkagelinksource", linkagelinksourceId);
    }

    public void setCheckStatus(String checkStatus) {
        put("checkstatus", checkStatus);
    }

    public void setInputMode(String inputMode) {
        put("inputmode", inputMode);
    }

    public void setIsContinuous(String isContinuous) {
        put("iscontinuous", isContinuous);
    }

    public void setUpdatecycle(String updatecycle) {
        put("updatecycle", updatecycle);
    }

    public void setModifyStatus(String modifyStatus) {
        put("modifystatus", modifyStatus);
    }

    /** The id of the template catalog the adjustment was made from. */
    public long getTemplatecatalog() {
        Object catalog = get("templatecatalog");
        return catalog instanceof DynaEntityObject ? ((DynaEntityObject) catalog).getId() : getLong("templatecatalog");
    }

    /** The merge node is kept in the spread (one column per row) instead of a common dimension. */
    public boolean isMergeinspread() {
        return getSpreadDimensionEntries().stream().anyMatch(e -> "bcm_mergenode".equals(e.getNumber()));
    }


    public String getUpdatecycle() {
        Object v = get("updatecycle");
        return v == null ? null : v.toString();
    }

    /** How the adjustment was created (ElimRptAdjSourceTypeEnum value, as text). */
    public String getSourceType() {
        Object v = get("sourcetype");
        return v == null ? null : v.toString();
    }

    public void setSourceType(String sourceType) {
        put("sourcetype", sourceType);
    }

    /** Sets the template catalog by id, given as text ("0" for none). */
    public void setTemplatecatalog(String catalogId) {
        put("templatecatalog", catalogId == null || catalogId.isEmpty() ? 0L : Long.parseLong(catalogId));
    }

    public void setSubmitterId(long userId) {
        put("submitter", userId);
    }

    public void setSubmitTime(java.util.Date time) {
        put("submittime", time);
    }

    public void setCancelSubmitterId(long userId) {
        put("cancelsubmitter", userId);
    }

    public void setCancelSubmitTime(java.util.Date time) {
        put("cancelsubmittime", time);
    }

    public void setReviewerId(long userId) {
        put("reviewer", userId);
    }

    public void setReviewTime(java.util.Date time) {
        put("reviewtime", time);
    }

    public void setRatifierId(long userId) {
        put("ratifier", userId);
    }

    public void setRatifyTime(java.util.Date time) {
        put("ratifytime", time);
    }

    public void setCallBackerId(long userId) {
        put("callbacker", userId);
    }

    public void setCallBackTime(java.util.Date time) {
        put("callbacktime", time);
    }

}
