/*
 * Fills each CURRPERIOD function with the period of the calculation context.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.fi.bcm.business.formula.model.CURRPERIODFormula;

/**
 * CURRPERIOD(): the period the context runs for.
 */
public class CURRPERIODCalculate extends AbstractCalculate<CURRPERIODFormula> {

    @Override
    protected void initFormula() {
    }

    @Override
    protected void execCalculate(List<CURRPERIODFormula> formulas) {
        // Each formula in the batch gets the same value, since their parameters are not read.
        formulas.forEach(f -> f.fillBack(_ctx.getPeriod()));
    }
}
