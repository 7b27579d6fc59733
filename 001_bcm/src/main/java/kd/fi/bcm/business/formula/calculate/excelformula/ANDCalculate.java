/*
 * Evaluates AND by folding each parameter's condition into one boolean; the && stops evaluating
 * the remaining conditions after the first false one.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;

/**
 * AND(c1, c2, ...): true when every condition holds.
 */
public class ANDCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        // With no parameters the result stays true.
        boolean result = true;
        for (ParamItem item : f.getParamList()) {
            result = result && calcPredicateExpr(item);
        }
        f.setValue(result);
    }
}
