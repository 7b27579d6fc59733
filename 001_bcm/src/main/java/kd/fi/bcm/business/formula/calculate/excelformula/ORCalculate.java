/*
 * Evaluates OR by folding each parameter's condition into one boolean; the || skips the remaining
 * conditions once one is true.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;

/**
 * OR(c1, c2, ...): true when any condition holds.
 */
public class ORCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        // With no parameters the result stays false.
        boolean result = false;
        for (ParamItem item : f.getParamList()) {
            result = result || calcPredicateExpr(item);
        }
        f.setValue(result);
    }
}
