package kd.fi.bcm.business.dimension;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Extended dimension groups (bcm_extdimgroup) and their members (bcm_extmember).
 */
public class ExtDimensionHelper {

    public static DynamicObject getExtGroupByNumber(long modelId, String number) {
        return QueryServiceHelper.queryOne("bcm_extdimgroup", "id,number,name,grouptype",
                new QFilter("model", "=", modelId).and("number", "=", number).toArray());
    }

    /** Number -> field of the members of number type of the group. */
    public static Map<String, String> getExtMemberForNumberType(long modelId, String group) {
        Map<String, String> map = new HashMap<>();
        QFilter filter = new QFilter("model", "=", modelId).and("group.number", "=", group).and("datatype", "=", "number");
        for (DynamicObject m : QueryServiceHelper.query("bcm_extmember", "number,fieldmapped", filter.toArray())) {
            map.put(m.getString("number"), m.getString("fieldmapped"));
        }
        return map;
    }

    /** As {@link #getExtMemberForNumberType(long, String)}, limited to the members among the columns (by number or field). */
    public static Map<String, String> getExtMemberForNumberType(long modelId, String group, List<String> cols) {
        Map<String, String> map = getExtMemberForNumberType(modelId, group);
        if (cols != null) {
            map.entrySet().removeIf(e -> !cols.contains(e.getKey()) && !cols.contains(e.getValue()));
        }
        return map;
    }
}
