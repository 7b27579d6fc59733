/*
 * Holds one cell formula and what its evaluation produced, as a base for concrete formula types.
 * The text and the parameter map are fixed at construction. Everything else is set afterwards: the
 * template and organisation of the cell, its row and column members, the cell id, the float area,
 * and the result with any message. No logic runs here, so each value stays as last set.
 */
package kd.fi.bcm.business.model;

import java.util.Map;

/**
 * A data collection formula of a report cell: the formula text with its parameters, the template,
 * organisation and row/column members of the cell, and what its calculation gave.
 */
public abstract class AbstractFormula {

    private final String formulaStr;
    /**
     * The map is kept as passed, not copied, so later changes by the caller show through
     * getParams.
     */
    private final Map<String, Object> params;
    /**
     * A boxed id that stays null until set, unlike orgMemberId, which defaults to 0.
     */
    private Long templeId;
    private long orgMemberId;
    private String orgMemberNum;
    /**
     * Both arrays start empty rather than null, so callers can read their length before any setter
     * runs.
     */
    private String[] rowcols = new String[0];
    private String[] rowcolMemNum = new String[0];
    private int cellID;
    private String floatarea;
    private String msg;
    private Object result;

    protected AbstractFormula(String formulaStr, Map<String, Object> params) {
        this.formulaStr = formulaStr;
        this.params = params;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Long getTempleId() {
        return templeId;
    }

    public void setTempleId(Long templeId) {
        this.templeId = templeId;
    }

    public long getOrgMemberId() {
        return orgMemberId;
    }

    public void setOrgMemberId(long orgMemberId) {
        this.orgMemberId = orgMemberId;
    }

    public String getOrgMemberNum() {
        return orgMemberNum;
    }

    public void setOrgMemberNum(String orgMemberNum) {
        this.orgMemberNum = orgMemberNum;
    }

    public String[] getRowcols() {
        return rowcols;
    }

    public void setRowcols(String[] rowcols) {
        this.rowcols = rowcols;
    }

    public String[] getRowcolMemNum() {
        return rowcolMemNum;
    }

    public void setRowcolMemNum(String[] rowcolMemNum) {
        this.rowcolMemNum = rowcolMemNum;
    }

    public int getCellID() {
        return cellID;
    }

    public void setCellID(int cellID) {
        this.cellID = cellID;
    }

    public String getFloatarea() {
        return floatarea;
    }

    public void setFloatarea(String floatarea) {
        this.floatarea = floatarea;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
