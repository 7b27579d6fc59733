/*
 * Fills each LYV formula with a value from the last merged intertrade row. The first parameter's
 * text after '@' names the source field. The value is copied only when the context holds
 * lastMergeRow, currentField and mergeFieldMap, and the map knows the source field. Both fields
 * must also be numeric, or both non-numeric; in every other case the formula gets null.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.LyvFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.common.IntrConstant;

public class LyvCalculate extends AbstractCalculate<LyvFormula> {

    @Override
    protected void initFormula() {
    }

    @Override
    protected void execCalculate(List<LyvFormula> formulas) {
        formulas.forEach(formula -> {
            ParamList paramList = formula.getParamList();
            String paramItem = paramList.get(0).toString();
            // The parameter must contain '@'; "x@amount" reads field "amount", and anything after
            // a second '@' is ignored.
            String[] split = paramItem.split("@");
            String fromField = split[1];
            Object value = null;

            IntrRow lastMergeRow = (IntrRow) _ctx.getProperty("lastMergeRow");
            IntrField currentField = (IntrField) _ctx.getProperty("currentField");
            Map<String, IntrField> mergeFieldMap = (Map<String, IntrField>) _ctx.getProperty("mergeFieldMap");
            if (lastMergeRow != null && currentField != null && mergeFieldMap != null && mergeFieldMap.get(fromField) != null) {
                boolean isCurrentFieldDigital = IntrConstant.DB_DIGITAL_DATA_TYPE.contains(currentField.getDataType());
                boolean isFromFieldDigital = IntrConstant.DB_DIGITAL_DATA_TYPE.contains(mergeFieldMap.get(fromField).getDataType());
                // Copying only between fields of the same kind keeps text from being written into
                // a numeric field and the reverse.
                if (isCurrentFieldDigital == isFromFieldDigital) {
                    value = lastMergeRow.getData().get(fromField);
                }
            }

            formula.fillBack(value);
        });
    }
}
