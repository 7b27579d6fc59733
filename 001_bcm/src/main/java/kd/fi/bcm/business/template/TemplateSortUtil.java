/*
 * Returns the ids of the given templates that belong to the model, ordered by their sequence field
 * and then by number. The query has no ORDER BY, so the order is set in memory.
 */
package kd.fi.bcm.business.template;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The order templates are calculated in: by their sequence, then number.
 */
public class TemplateSortUtil {

    public static List<String> sort(long modelId, long fyId, long periodId, List<Long> templateIds) {
        // Ids that do not match a template of this model are dropped, so the result can be shorter
        // than templateIds.
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query("bcm_templateentity", "id,number,sequence",
                new QFilter("model", "=", modelId).and("id", "in", templateIds).toArray()));
        // Numbers compare as strings. With equal sequence, "T10" sorts before "T2".
        rows.sort(Comparator.comparingInt((DynamicObject r) -> r.getInt("sequence")).thenComparing(r -> r.getString("number")));
        List<String> ids = new ArrayList<>(rows.size());
        rows.forEach(r -> ids.add(r.getString("id")));
        return ids;
    }
}
