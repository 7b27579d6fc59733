/*
 * Holds one calculation line of an investment sheet: the cell position, the holder and invest
 * names and ids, the rule expression and its computed BigDecimal value. It also carries parsing
 * state: the period values resolved for V and Esp formulas, an offset counter that callers step
 * with incrementOffset and clear with resetOffSet, and flags for relative cells and for waiting on
 * another sheet. copy returns a shallow clone that is marked as a relative cell and no longer
 * waits.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;

public class InvCalcLine implements Cloneable{
    private Integer row;
    private Integer col;
    private String holder;
    private String invest;
    private Long holderId;
    private Long investId;
    private String ruleExpr;
    private BigDecimal value;

    /**
     * 解析V/PV中期间维度的值
     */
    private String lastPeriod4V;
    private String laspPeriod4Esp;
    /**
     * Starts at 0 and changes only through incrementOffset and resetOffSet, so it can never be
     * null.
     */
    private Integer offset = 0;
    private boolean hasRelativeCell = false;
    /**
     * 是否需要等待相对应的sheet页的数据
     */
    private boolean needwaiting = false;

    public String getHolder() {
        return holder;
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }

    public String getInvest() {
        return invest;
    }

    public void setInvest(String invest) {
        this.invest = invest;
    }

    public void setHolderId(Long holderId) {
        this.holderId = holderId;
    }

    public Long getHolderId() {
        return holderId;
    }

    public Long getInvestId() {
        return investId;
    }

    public void setInvestId(Long investId) {
        this.investId = investId;
    }

    public String getRuleExpr() {
        return ruleExpr;
    }

    public void setRuleExpr(String ruleExpr) {
        this.ruleExpr = ruleExpr;
    }


    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public String getLastPeriod4V() {
        return lastPeriod4V;
    }

    public void setLastPeriod4V(String lastPeriod4V) {
        this.lastPeriod4V = lastPeriod4V;
    }

    public String getLaspPeriod4Esp() {
        return laspPeriod4Esp;
    }

    public void setLaspPeriod4Esp(String laspPeriod4Esp) {
        this.laspPeriod4Esp = laspPeriod4Esp;
    }

    public Integer getOffset() {
        return offset;
    }

    public void incrementOffset(){
        offset++;
    }

    public void resetOffSet() {
        this.offset = 0;
    }

    public boolean hasRelativeCell() {
        return hasRelativeCell;
    }

    public void setHasRelativeCell(boolean hasRelativeCell) {
        this.hasRelativeCell = hasRelativeCell;
    }

    public Integer getRow() {
        return row;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public Integer getCol() {
        return col;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public boolean needwaiting() {
        return needwaiting;
    }

    public void setNeedwaiting(boolean needwaiting) {
        this.needwaiting = needwaiting;
    }

    /**
     * super.clone copies the fields shallowly, so the copy shares the same String and BigDecimal
     * references. Whatever the source flags were, the copy always ends with needwaiting false and
     * hasRelativeCell true.
     */
    public InvCalcLine copy(){
        InvCalcLine cal = (InvCalcLine) this.clone();
        cal.setNeedwaiting(false);
        cal.setHasRelativeCell(true);
        return cal;
    }

    /**
     * The class implements Cloneable, so super.clone is expected to succeed. If it throws, a new
     * line with default fields is returned instead of an exception. The method is protected, so
     * outside callers go through copy.
     */
    @Override
    protected Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return new InvCalcLine();
        }
    }
}
