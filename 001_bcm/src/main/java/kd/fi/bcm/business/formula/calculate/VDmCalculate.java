package kd.fi.bcm.business.formula.calculate;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * V_DM: the value of a cell of another model; the first parameter is the model's show number, the
 * rest "shortnumber.member" pairs, the other members from the context.
 */
public class VDmCalculate extends AbstractCalculate<VDmFormula> {

    @Override
    protected void initFormula() {
        for (VDmFormula f : originalFormulas) {
            if (f.getParamList().isEmpty()) {
                f.setException(new InvalidParamException("V_DM needs the model as its first parameter"));
            }
        }
    }

    @Override
    protected void execCalculate(List<VDmFormula> formulas) {
        for (VDmFormula f : formulas) {
            String cube = MemberReader.findModelNumberByShowNum(f.getParamList().get(0).toString());
            Map<String, String> members = VCalculate.contextMembers(_ctx);
            if (VCalculate.addParamMembers(cube, f, f.getParamList().subList(1, f.getParamList().size()), members)) {
                f.fillBack(VCalculate.readCell(cube, members));
            }
        }
    }
}
