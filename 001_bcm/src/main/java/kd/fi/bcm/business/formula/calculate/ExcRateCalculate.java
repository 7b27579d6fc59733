package kd.fi.bcm.business.formula.calculate;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.ExcRateFormula;


/**
 * EXCRATE: an exchange rate kept in the context's cube, read like V from its "shortnumber.member" parameters.
 */
public class ExcRateCalculate extends AbstractCalculate<ExcRateFormula> {

    @Override
    protected void initFormula() {
    }

    @Override
    protected void execCalculate(List<ExcRateFormula> formulas) {
        for (ExcRateFormula f : formulas) {
            Map<String, String> members = VCalculate.contextMembers(_ctx);
            if (VCalculate.addParamMembers(_ctx.getCubeNumber(), f, f.getParamList(), members)) {
                f.fillBack(VCalculate.readCell(_ctx.getCubeNumber(), members));
            }
        }
    }
}
