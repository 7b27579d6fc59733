/*
 * Turns the description of an external function catalog or function into new, unsaved
 * bcm_formulamultilingual objects. genFormulamuDy builds one object from a catalog number and
 * name. genFormulamultilinguals builds one object for the function, then one for each parameter
 * map in its param list.
 */
package kd.fi.bcm.business.formula.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Builds the multilingual rows (bcm_formulamultilingual) of external function catalogs and functions.
 */
public class FormulaUtils {

    private static final String ENTITY = "bcm_formulamultilingual";

    /** A row for a catalog: its number and name. */
    public static DynamicObject genFormulamuDy(String number, String name) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dy.set("paramnumber", number);
        dy.set("name", name);
        return dy;
    }

    /** Rows for a function: the function itself, then each parameter with its description and example. */
    @SuppressWarnings("rawtypes")
    public static List<DynamicObject> genFormulamultilinguals(Map<String, Object> formula) {
        List<DynamicObject> rows = new ArrayList<>();
        // The number is lower-cased with the English locale, so it comes out the same whatever the
        // server locale is. A missing number becomes the text "null" through String.valueOf.
        String number = String.valueOf(formula.get("number")).toLowerCase(Locale.ENGLISH);
        DynamicObject f = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        f.set("number", number);
        f.set("name", formula.get("name"));
        f.set("description", formula.get("description"));
        rows.add(f);
        Object params = formula.get("param");
        // If param is missing or is not a List, only the function row is returned.
        if (params instanceof List) {
            int i = 0;
            // i counts only the maps that are kept, so parameter numbers have no gaps. For number
            // "sum" and params [map, "x", map], the rows are sum_param0 and sum_param1.
            for (Object p : (List) params) {
                if (!(p instanceof Map)) {
                    continue;
                }
                Map param = (Map) p;
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("number", number + "_param" + i++);
                // The parameter's name goes into paramnumber, its description into name and its
                // example into description.
                row.set("paramnumber", param.get("name"));
                row.set("name", param.get("description"));
                row.set("description", param.get("example"));
                rows.add(row);
            }
        }
        return rows;
    }
}
