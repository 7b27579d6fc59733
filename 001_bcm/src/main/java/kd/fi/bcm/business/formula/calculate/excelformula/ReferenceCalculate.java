package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;

/**
 * CELLREF(cell): the value of a cell of the sheet.
 */
public class ReferenceCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        ParamItem item = f.getParamList().get(0);
        f.setValue(getRefValue(item.toString(), item));
    }
}
