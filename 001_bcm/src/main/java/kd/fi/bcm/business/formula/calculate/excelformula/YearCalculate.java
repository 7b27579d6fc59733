/*
 * Returns a date's year through MonthCalculate.field with Calendar.YEAR, which needs no offset; a
 * wrong parameter count is stored on the function rather than thrown.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.util.Calendar;

import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;

/**
 * YEAR(date): the year of a date.
 */
public class YearCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        if (f.getParamList().size() != 1) {
            f.setException(new InvalidParamException("YEAR needs 1 parameter"));
            return;
        }
        f.setValue(MonthCalculate.field(calcExpr(f.getParamList().get(0)), Calendar.YEAR));
    }
}
