package kd.fi.bcm.business.util.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Reads ids and field values out of collections of objects.
 */
public class DynamicObjectCollectionUtil {

    private static Object idOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static Long[] getPKArray(Collection<DynamicObject> coll) {
        List<Long> ids = new ArrayList<>(coll.size());
        coll.forEach(d -> ids.add(LongUtil.toLong(d.getPkValue())));
        return ids.toArray(new Long[0]);
    }

    /** The ids held in the field (a reference or an id) of each object; null for no objects (null), as ReportListPlugin reads it. */
    public static Long[] getFieldPKArray(DynamicObject[] dys, String field) {
        return dys == null ? null : getFieldPKArray(java.util.Arrays.asList(dys), field);
    }

    public static Long[] getFieldPKArray(Collection<DynamicObject> coll, String field) {
        return getPKList(coll, field).toArray(new Long[0]);
    }

    public static List<Long> getPKList(Collection<DynamicObject> coll, String field) {
        List<Long> ids = new ArrayList<>(coll.size());
        coll.forEach(d -> ids.add(LongUtil.toLong(idOf(d.get(field)))));
        return ids;
    }

    public static Set<Object> getFieldSet(Collection<DynamicObject> coll, String field) {
        Set<Object> values = new LinkedHashSet<>();
        coll.forEach(d -> values.add(idOf(d.get(field))));
        return values;
    }

    /** The ids of the rows a multi-select F7 returned. */
    public static List<Long> getMultiF7DyIds(kd.bos.entity.datamodel.ListSelectedRowCollection rows) {
        List<Long> ids = new ArrayList<>(rows.size());
        rows.forEach(r -> ids.add(LongUtil.toLong(r.getPrimaryKeyValue())));
        return ids;
    }
}
