/*
 * Returns the first parameter's value, or evaluates the second when the first is null, is an
 * exception value, or was flagged with an error during initialisation.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * IFERROR(value, valueIfError): the value, or the second one when the value fails.
 */
public class IFERRORCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        ParamList pl = f.getParamList();
        if (pl.size() != 2) {
            f.setException(new InvalidParamException("IFERROR needs 2 parameters, but " + pl.size() + " are given"));
            return;
        }
        // An exception thrown while evaluating the first value is not caught here; execCalculate
        // records it on the function instead.
        Object v = pl.get(0).getErrorMsg() != null ? null : calcExpr(pl.get(0));
        f.setValue(v == null || v instanceof Exception ? calcExpr(pl.get(1)) : v);
    }
}
