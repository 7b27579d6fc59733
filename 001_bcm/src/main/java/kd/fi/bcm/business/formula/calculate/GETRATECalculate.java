package kd.fi.bcm.business.formula.calculate;

import java.util.Map;

import kd.fi.bcm.business.formula.calculate.excelformula.ExcelFormulaCalculate;
import kd.fi.bcm.business.formula.model.IFormula;

/**
 * GETRATE: an exchange rate of the context's cube, read like V from its "shortnumber.member" parameters.
 */
public class GETRATECalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        Map<String, String> members = VCalculate.contextMembers(_ctx);
        if (VCalculate.addParamMembers(_ctx.getCubeNumber(), f, f.getParamList(), members)) {
            f.fillBack(VCalculate.readCell(_ctx.getCubeNumber(), members));
        }
    }
}
