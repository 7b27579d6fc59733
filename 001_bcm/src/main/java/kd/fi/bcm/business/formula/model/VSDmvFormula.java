package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.fi.bcm.business.sql.MDColumn;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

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

    /** Takes the rows read: each a map from a dimension's number to its member's number, with the money column FMONEY. */
    public void fillBack(MDResultSet rs) {
        List<Map<String, Object>> rows = new ArrayList<>(rs.getCount());
        for (Row row : rs.getRows()) {
            Map<String, Object> line = new LinkedHashMap<>();
            for (MDColumn col : rs.getMetaData().getMetaDatas()) {
                String name = col.getName();
                line.put(FacTabFieldDefEnum.FIELD_MONEY.getField().equalsIgnoreCase(name) ? name.toUpperCase(Locale.ENGLISH) : name,
                        row.getValue(col.getColIndex()));
            }
            rows.add(line);
        }
        setValue(rows);
    }
}
