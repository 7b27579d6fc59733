/*
 * Calculates ADJ functions with VCalculate's helpers, building the cell's members from the context
 * and the formula's parameters.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.ADJFormula;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * ADJ: the adjusted amount of a cell: like V, on the audit trail member ADJ.
 */
public class ADJCalculate extends AbstractCalculate<ADJFormula> {

    @Override
    protected void initFormula() {
    }

    @Override
    protected void execCalculate(List<ADJFormula> formulas) {
        for (ADJFormula f : formulas) {
            Map<String, String> members = VCalculate.contextMembers(_ctx);
            // The only change to the context's members: the audit trail dimension is set to ADJ
            // before the parameters are added.
            members.put(DimTypesEnum.AUDITTRIAL.getNumber(), "ADJ");
            // A formula for which addParamMembers returns false gets no value filled back here.
            if (VCalculate.addParamMembers(_ctx.getCubeNumber(), f, f.getParamList(), members)) {
                f.fillBack(VCalculate.readCell(_ctx.getCubeNumber(), members));
            }
        }
    }
}
