/*
 * Checks at init that each Dvb function has two parameters. For each function, it reads the two
 * named fields from the rows the context keeps under each model, and fills back the first minus
 * the second.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.DvbFormula;

/**
 * Dvb("model@field","byModel@byField"): the difference of two fields of the intercompany rows in the context.
 */
public class DvbCalculate extends AbstractCalculate<DvbFormula> {

    @Override
    protected void initFormula() {
        for (DvbFormula f : originalFormulas) {
            if (f.getParamList().size() < 2) {
                // With fewer than two parameters the function only gets this exception; the get(0)
                // and get(1) reads below would fail on it.
                f.setException(new InvalidParamException("Dvb needs two fields"));
            }
        }
    }

    @Override
    protected void execCalculate(List<DvbFormula> formulas) {
        for (DvbFormula f : formulas) {
            String p1 = f.getParamList().get(0).toString();
            String p2 = f.getParamList().get(1).toString();
            BigDecimal v1 = toDecimal(GevCalculate.fieldValue(_ctx.getProperty(GevCalculate.modelOf(p1)), p1));
            BigDecimal v2 = toDecimal(GevCalculate.fieldValue(_ctx.getProperty(GevCalculate.modelOf(p2)), p2));
            f.fillBack(v1.subtract(v2));
        }
    }

    static BigDecimal toDecimal(Object v) {
        // A null or empty value counts as zero, so a missing row or field gives 0. For example,
        // "100" and "" give 100 - 0 = 100.
        return v == null || v.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }
}
