// Stand-in for the platform's QueryServiceHelper: queries the in-memory store into plain rows; see HOST.md "Data".
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

/**
 * Each variant that takes an algoKey ignores it and runs the same in-memory query as the variant
 * without it.
 */
public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = Query.run(entity, select, filters, orderBy, top);
        return new DynamicObjectCollection(rows.isEmpty() ? new DynamicObjectType(entity) : rows.get(0).getDynamicObjectType(), null, rows);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        return query(entity, select, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(entity, select, filters, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.exists(entity, pk);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy, top)) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entity, QFilter[] filters, String orderBy, int top) {
        return queryPrimaryKeys(entity, filters, orderBy, top);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
    }

    /** The query's rows as a DataSet whose fields are the selected keys. */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        return toDataSet(Query.parseSelect(select), query(entity, select, filters, orderBy, top));
    }

    private static DataSet toDataSet(List<Query.Item> items, List<DynamicObject> rows) {
        List<String> names = new ArrayList<>();
        for (Query.Item it : items) {
            if ("*".equals(it.expr)) {
                if (!rows.isEmpty()) {
                    names.addAll(rows.get(0).getValues().keySet());
                }
            } else {
                names.add(it.alias);
            }
        }
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] o = new Object[names.size()];
            for (int i = 0; i < o.length; i++) {
                o[i] = Values.plain(row.get(names.get(i)));
            }
            data.add(o);
        }
        kd.bos.algo.Field[] fields = new kd.bos.algo.Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            kd.bos.algo.DataType t = kd.bos.algo.DataType.AnyType;
            for (Object[] o : data) {
                if (o[i] != null) {
                    t = kd.bos.algo.DataType.of(o[i]);
                    break;
                }
            }
            fields[i] = new kd.bos.algo.Field(names.get(i), t);
        }
        return new DataSet(new kd.bos.algo.RowMeta(fields), data);
    }
}
