/*
 * Fills each CURRYEAR function with the year of the calculation context.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.fi.bcm.business.formula.model.CURRYEARFormula;

/**
 * CURRYEAR(): the year the context runs for.
 */
public class CURRYEARCalculate extends AbstractCalculate<CURRYEARFormula> {

    @Override
    protected void initFormula() {
    }

    @Override
    protected void execCalculate(List<CURRYEARFormula> formulas) {
        // Parameters are not read, so each formula of the batch gets the same year.
        formulas.forEach(f -> f.fillBack(_ctx.getYear()));
    }
}
