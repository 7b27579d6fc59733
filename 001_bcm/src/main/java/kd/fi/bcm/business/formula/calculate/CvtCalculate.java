/*
 * Fills back the converted amount of a cell for each CVT function. It reads the context's members,
 * sets the process to CS, lays the parameter members over them, and sums the matching cells of the
 * context's cube.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.CvtFormula;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * CVT: the converted amount of a cell: like V, on the process member CS (converted).
 */
public class CvtCalculate extends AbstractCalculate<CvtFormula> {

    @Override
    protected void initFormula() {
    }

    @Override
    protected void execCalculate(List<CvtFormula> formulas) {
        for (CvtFormula f : formulas) {
            Map<String, String> members = VCalculate.contextMembers(_ctx);
            // CS is set before the parameters are added, so a process given as a parameter still
            // replaces it.
            members.put(DimTypesEnum.PROCESS.getNumber(), "CS");
            if (VCalculate.addParamMembers(_ctx.getCubeNumber(), f, f.getParamList(), members)) {
                f.fillBack(VCalculate.readCell(_ctx.getCubeNumber(), members));
            }
        }
    }
}
