package kd.fi.bcm.formplugin.adjust.factory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.Pair;

/** Turns the scheme filter conditions of the adjustment list into entry header and entry line filters. */
public class AdjustSchemeContext {

    static final String ENTRY_PREFIX = "adjustdata.";

    private AdjustSchemeContext() {
    }

    /**
     * Each condition is a map of "fieldName", "compare" and "value"; fields named "adjustdata.<field>" give
     * filters on the entry lines (p2, without the prefix), the others filters on the entry header (p1).
     */
    public static Pair<List<QFilter>, List<QFilter>> batchConvertQFilter(List<Map<String, Object>> conditions) {
        Pair<List<QFilter>, List<QFilter>> result = Pair.of(new ArrayList<>(16), new ArrayList<>(16));
        if (conditions == null) {
            return result;
        }
        for (Map<String, Object> cond : conditions) {
            String field = (String) cond.get("fieldName");
            Object value = cond.get("value");
            if (field == null || value == null || (value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                continue;
            }
            Object compare = cond.get("compare");
            String cp = compare == null ? (value instanceof Collection ? "in" : "=") : compare.toString();
            if (field.startsWith(ENTRY_PREFIX)) {
                result.p2.add(new QFilter(field.substring(ENTRY_PREFIX.length()), cp, value));
            } else {
                result.p1.add(new QFilter(field, cp, value));
            }
        }
        return result;
    }
}
