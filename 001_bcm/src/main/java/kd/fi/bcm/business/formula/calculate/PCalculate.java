package kd.fi.bcm.business.formula.calculate;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.PFormula;


/**
 * P: a value of the investment sheet's cube, read like V from its "shortnumber.member" parameters.
 */
public class PCalculate extends AbstractCalculate<PFormula> {

    @Override
    protected void initFormula() {
    }

    @Override
    protected void execCalculate(List<PFormula> formulas) {
        for (PFormula f : formulas) {
            Map<String, String> members = VCalculate.contextMembers(_ctx);
            if (VCalculate.addParamMembers(_ctx.getCubeNumber(), f, f.getParamList(), members)) {
                f.fillBack(VCalculate.readCell(_ctx.getCubeNumber(), members));
            }
        }
    }
}
