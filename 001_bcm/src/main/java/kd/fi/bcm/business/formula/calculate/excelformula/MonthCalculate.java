/*
 * Returns a date's month by converting the parameter with TypeConversionUtils and reading
 * Calendar.MONTH; the field helper is shared with YearCalculate.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.util.Calendar;
import java.util.Date;

import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.sql.util.TypeConversionUtils;

/**
 * MONTH(date): the month (1-12) of a date.
 */
public class MonthCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        if (f.getParamList().size() != 1) {
            f.setException(new InvalidParamException("MONTH needs 1 parameter"));
            return;
        }
        // Calendar.MONTH counts from 0, so January reads 0 and gives 1.
        f.setValue(field(calcExpr(f.getParamList().get(0)), Calendar.MONTH) + 1);
    }

    static int field(Object value, int field) {
        Date date = TypeConversionUtils.objToDate(value);
        // A value that cannot be converted throws, and execCalculate stores the exception on the
        // function.
        if (date == null) {
            throw new InvalidParamException("not a date: " + value);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(field);
    }
}
