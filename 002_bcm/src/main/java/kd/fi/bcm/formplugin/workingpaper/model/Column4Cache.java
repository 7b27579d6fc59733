/*
 * Serializable holder for one work paper column's settings: its number, header text, sheet column
 * index, child and debit/credit display flags, and the organisation, process, audit trail,
 * currency and formula as strings. The constructor fills every field except useDefault, which is
 * set only through its setter, and each field has a plain getter and setter.
 */
package kd.fi.bcm.formplugin.workingpaper.model;

import java.io.Serializable;

/** A working paper column as kept in the page cache: the members by number. */
public class Column4Cache implements Serializable {
    /**
     * Fixed serial version: stored instances read back only while the class keeps this value, so
     * changing it makes earlier serialized copies unreadable.
     */
    private static final long serialVersionUID = 1L;
    private String number;
    private String headerName;
    private int colIndex;
    /**
     * Boxed, so it may be null as well as true or false; callers must allow for null.
     */
    private Boolean displayChild;
    private String org;
    private String process;
    private String auditTrial;
    private String currency;
    private String formula;
    /**
     * Boxed like displayChild, so null is a separate case from false.
     */
    private Boolean loanShow;
    /**
     * Primitive and not a constructor argument, so it stays false until setUseDefault is called.
     */
    private boolean useDefault;

    public Column4Cache(String number, String headerName, int colIndex, Boolean displayChild, String org, String process,
            String auditTrial, String currency, String formula, Boolean loanShow) {
        this.number = number;
        this.headerName = headerName;
        this.colIndex = colIndex;
        this.displayChild = displayChild;
        this.org = org;
        this.process = process;
        this.auditTrial = auditTrial;
        this.currency = currency;
        this.formula = formula;
        this.loanShow = loanShow;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public Boolean getDisplayChild() {
        return displayChild;
    }

    public void setDisplayChild(Boolean displayChild) {
        this.displayChild = displayChild;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public String getAuditTrial() {
        return auditTrial;
    }

    public void setAuditTrial(String auditTrial) {
        this.auditTrial = auditTrial;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public Boolean getLoanShow() {
        return loanShow;
    }

    public void setLoanShow(Boolean loanShow) {
        this.loanShow = loanShow;
    }

    public boolean isUseDefault() {
        return useDefault;
    }

    public void setUseDefault(boolean useDefault) {
        this.useDefault = useDefault;
    }
}
