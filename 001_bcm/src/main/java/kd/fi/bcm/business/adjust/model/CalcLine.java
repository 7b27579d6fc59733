/*
 * Holds the state of calculating one common adjustment template row for one organisation: the row,
 * its template, the spread manager, the organisation tree node, the rule expression, its status,
 * the calculated value and a debug form of the formula. Each field is set on its own through
 * setters, so any reference may be null until it is set. clone copies every field into a new line,
 * which can then be given other values without touching the original.
 */
package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;

import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * One line of a common adjustment template calculated for one organisation: the template row,
 * its formula and the calculated value.
 */
public class CalcLine implements Cloneable {

    /**
     * A primitive, so an unset line reports organisation 0 rather than null.
     */
    private long orgId;
    private CommonTemplateEntry entry;
    private CommonAdjustTemplateModel tmp;
    private SpreadManager spreadManager;
    private IDNumberTreeNode unitOrgTreeNode;
    private String ruleExpr;
    private ExpressStatus status;
    /**
     * Null until set; no default of zero is applied.
     */
    private BigDecimal value;
    private String debugFormula;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public CommonTemplateEntry getEntry() {
        return entry;
    }

    public void setEntry(CommonTemplateEntry entry) {
        this.entry = entry;
    }

    public CommonAdjustTemplateModel getTmp() {
        return tmp;
    }

    public void setTmp(CommonAdjustTemplateModel tmp) {
        this.tmp = tmp;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    public void setSpreadManager(SpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    public IDNumberTreeNode getUnitOrgTreeNode() {
        return unitOrgTreeNode;
    }

    public void setUnitOrgTreeNode(IDNumberTreeNode unitOrgTreeNode) {
        this.unitOrgTreeNode = unitOrgTreeNode;
    }

    public String getRuleExpr() {
        return ruleExpr;
    }

    public void setRuleExpr(String ruleExpr) {
        this.ruleExpr = ruleExpr;
    }

    public ExpressStatus getStatus() {
        return status;
    }

    public void setStatus(ExpressStatus status) {
        this.status = status;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public String getDebugFormula() {
        return debugFormula;
    }

    public void setDebugFormula(String debugFormula) {
        this.debugFormula = debugFormula;
    }

    /** A shallow copy: the copy shares the template row and models. */
    @Override
    public CalcLine clone() {
        try {
            return (CalcLine) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached in practice because the class implements Cloneable; wrapping the
            // exception keeps the checked exception out of the override's signature.
            throw new IllegalStateException(e);
        }
    }
}
