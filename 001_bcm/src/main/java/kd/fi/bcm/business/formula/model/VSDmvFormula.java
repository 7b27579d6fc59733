package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.sql.MDResultSet;

/**
 * The VS_DM_V function: the cells of a model that match its dimension members, grouped by the
 * dimensions its group parameter names.
 */
public class VSDmvFormula extends VDmFormula {

    private static final long serialVersionUID = 1L;

    private Map<String, String> shortNumber2Num;

    @Override
    public String getName() {
        return "VS_DM_V";
    }

    public Map<String, String> getShortNumber2Num() {
        return shortNumber2Num;
    }

    public void setShortNumber2Num(Map<String, String> shortNumber2Num) {
        this.shortNumber2Num = shortNumber2Num;
    }

    /** The dimension numbers listed (by short number, comma separated) in the parameter at the index. */
    public static List<String> getNeedListByIndex(Map<String, String> shortNumber2Num, VSDmvFormula formula, int index) {
        List<String> list = new ArrayList<>();
        if (formula.getParamList().size() <= index) {
            return list;
        }
        for (String s : formula.getParamList().get(index).toString().split(",")) {
            String dim = shortNumber2Num.get(s.trim());
            if (dim != null) {
                list.add(dim);
            }
        }
        return list;
    }

    /** Takes the rows read: members joined by "|" -> value. */
    public void fillBack(MDResultSet rs) {
        setValue(rs.asMap());
    }
}
