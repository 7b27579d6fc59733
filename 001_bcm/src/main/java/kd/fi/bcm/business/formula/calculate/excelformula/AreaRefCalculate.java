package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * AreaRef(area): the values of the cells of an area of the sheet, row by row.
 */
public class AreaRefCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        f.setValue(areaValues(f.getParamList().get(0)));
    }
}
