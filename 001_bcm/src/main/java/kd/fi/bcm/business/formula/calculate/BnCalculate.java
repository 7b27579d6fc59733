package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.fi.bcm.business.formula.model.BnFormula;

/**
 * Bn(): marks a line that takes no amount from a report field; it has no value.
 */
public class BnCalculate extends AbstractCalculate<BnFormula> {

    @Override
    protected void initFormula() {
    }

    @Override
    protected void execCalculate(List<BnFormula> formulas) {
        formulas.forEach(f -> f.fillBack(null));
    }
}
