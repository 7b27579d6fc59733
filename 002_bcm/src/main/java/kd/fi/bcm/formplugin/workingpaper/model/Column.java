/*
 * Holds one working-paper column's settings. The constructor sets the header, position, child
 * display, formula and loanShow; the default flag, debit/credit and the four dimension-member
 * pairs start unset and are filled in later through setters.
 */
package kd.fi.bcm.formplugin.workingpaper.model;

import java.io.Serializable;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.Pair;

/** A data column of a working paper: its header, position and the members it reads (org, process, audit trail, currency). */
public class Column implements Serializable {
    /**
     * Changing this value makes Column objects serialized earlier fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    private String number;
    private String headerName;
    /**
     * Stored as given, with no range check; the constructor or setter accepts any int, including a
     * negative one.
     */
    private int colIndex;
    /**
     * Boxed, so it may be null as well as true or false; assigning a null value to a boolean
     * throws NullPointerException, as it does for loanShow.
     */
    private Boolean displayChild;
    private String formula;
    private Boolean loanShow;
    /**
     * The constructor does not set it, so it stays false until setUseDefault is called.
     */
    private boolean useDefault;
    private String debitCredit;
    /**
     * Each pair is null until its setter runs. Serializing a Column also writes these pairs, so
     * they must be serializable for that to succeed.
     */
    private Pair<Dimension, Member> org;
    private Pair<Dimension, Member> process;
    private Pair<Dimension, Member> auditTrial;
    private Pair<Dimension, Member> currency;

    public Column(String number, String headerName, int colIndex, Boolean displayChild, String formula, Boolean loanShow) {
        this.number = number;
        this.headerName = headerName;
        this.colIndex = colIndex;
        this.displayChild = displayChild;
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

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * Null and "" both give false, but a formula of only spaces, such as " ", gives true.
     */
    public boolean hasFormula() {
        return formula != null && !formula.isEmpty();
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

    /** "0" debit, "1" credit, for a column shown split by debit and credit. */
    public String getDebitCredit() {
        // Null until setDebitCredit is called; the constructor does not set it.
        return debitCredit;
    }

    public void setDebitCredit(String debitCredit) {
        this.debitCredit = debitCredit;
    }

    public Pair<Dimension, Member> getOrg() {
        return org;
    }

    public void setOrg(Pair<Dimension, Member> org) {
        this.org = org;
    }

    public Pair<Dimension, Member> getProcess() {
        return process;
    }

    public void setProcess(Pair<Dimension, Member> process) {
        this.process = process;
    }

    public Pair<Dimension, Member> getAuditTrial() {
        return auditTrial;
    }

    public void setAuditTrial(Pair<Dimension, Member> auditTrial) {
        this.auditTrial = auditTrial;
    }

    public Pair<Dimension, Member> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Dimension, Member> currency) {
        this.currency = currency;
    }
}
