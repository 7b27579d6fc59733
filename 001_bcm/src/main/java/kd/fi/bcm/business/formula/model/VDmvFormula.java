package kd.fi.bcm.business.formula.model;

import java.math.BigDecimal;
import java.util.Map;

/**
 * The V_DM_V function: the sum of the cells of a model that match its dimension members.
 */
public class VDmvFormula extends VDmFormula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "V_DM_V";
    }

    /** Takes the cells read (members -> value) and keeps their sum. */
    public void fillBack(Map<String, Object> cells) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object v : cells.values()) {
            if (v instanceof Number) {
                sum = sum.add(new BigDecimal(v.toString()));
            }
        }
        setValue(sum);
    }
}
