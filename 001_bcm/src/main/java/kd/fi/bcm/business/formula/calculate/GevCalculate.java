package kd.fi.bcm.business.formula.calculate;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.GevFormula;

/**
 * Gev("model@field"): the field of the row the context holds for the intercompany model.
 */
public class GevCalculate extends AbstractCalculate<GevFormula> {

    @Override
    protected void initFormula() {
    }

    @Override
    protected void execCalculate(List<GevFormula> formulas) {
        for (GevFormula f : formulas) {
            f.fillBack(fieldValue(_ctx.getProperty(modelOf(f.getParamList().get(0).toString())), f.getParamList().get(0).toString()));
        }
    }

    static String modelOf(String param) {
        return param.split("@")[0].replace("\"", "");
    }

    /** The field named after "@" in the row (a map of field -> value), null without a row. */
    @SuppressWarnings("unchecked")
    static Object fieldValue(Object row, String param) {
        String[] split = param.split("@");
        if (!(row instanceof Map) || split.length < 2) {
            return null;
        }
        return ((Map<String, Object>) row).get(split[1].replace("\"", ""));
    }
}
