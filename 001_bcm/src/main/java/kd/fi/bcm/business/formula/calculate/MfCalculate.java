/*
 * Checks at init that each Mf function has a tolerance and three fields. It then compares the own
 * field with the by-field, both read from the context's model rows. It fills back the own field's
 * raw value when they are close enough, otherwise the from-row's field.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.MfFormula;

/**
 * Mf(tolerance,"model@field","fromModel@fromField","byModel@byField"): the field of the first row when
 * it differs from the field of the by-row by no more than the tolerance, else the field of the from-row.
 */
public class MfCalculate extends AbstractCalculate<MfFormula> {

    @Override
    protected void initFormula() {
        for (MfFormula f : originalFormulas) {
            if (f.getParamList().size() < 4) {
                f.setException(new InvalidParamException("Mf needs a tolerance and three fields"));
            }
        }
    }

    @Override
    protected void execCalculate(List<MfFormula> formulas) {
        for (MfFormula f : formulas) {
            // The tolerance goes through toDecimal, so an empty tolerance is 0 and only an exact
            // match keeps the own value.
            BigDecimal tolerance = DvbCalculate.toDecimal(f.getParamList().get(0).toString());
            String own = f.getParamList().get(1).toString();
            String from = f.getParamList().get(2).toString();
            String by = f.getParamList().get(3).toString();
            Object ownValue = GevCalculate.fieldValue(_ctx.getProperty(GevCalculate.modelOf(own)), own);
            Object byValue = GevCalculate.fieldValue(_ctx.getProperty(GevCalculate.modelOf(by)), by);
            // The tolerance's sign is ignored. With tolerance -5 and by 100, own 103 gives |3| <=
            // 5 and keeps 103. Own 110 gives 10 > 5 and takes the from-row's field. A missing own
            // or by value counts as 0 here.
            boolean within = DvbCalculate.toDecimal(ownValue).subtract(DvbCalculate.toDecimal(byValue)).abs().compareTo(tolerance.abs()) <= 0;
            // The raw field value is filled back, not its decimal form. So a missing own value,
            // with a by value within tolerance of zero, fills back null.
            f.fillBack(within ? ownValue : GevCalculate.fieldValue(_ctx.getProperty(GevCalculate.modelOf(from)), from));
        }
    }
}
