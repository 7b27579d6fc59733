package kd.fi.bcm.business.formula.calculate;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.InvFormula;


/**
 * Inv: an investment amount of a cell, read like V from its "shortnumber.member" parameters.
 */
public class InvCalculate extends AbstractCalculate<InvFormula> {

    @Override
    protected void initFormula() {
    }

    @Override
    protected void execCalculate(List<InvFormula> formulas) {
        for (InvFormula f : formulas) {
            Map<String, String> members = VCalculate.contextMembers(_ctx);
            if (VCalculate.addParamMembers(_ctx.getCubeNumber(), f, f.getParamList(), members)) {
                f.fillBack(VCalculate.readCell(_ctx.getCubeNumber(), members));
            }
        }
    }
}
