// Stand-in for the platform's BusinessDataServiceHelper: loads whole stored objects from the in-memory store; see HOST.md "Data".
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.FormSpec;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Each load and loadSingle variant ignores select and returns the whole stored object, whereas the
 * platform fills only the selected properties. Each FromCache variant reads the same in-memory
 * store as the plain loads, with no cache of its own.
 */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** A new object of the entity, its header fields at the defaults the registry gives the entity's form. */
    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject obj = Store.newObject(entity);
        FormSpec spec = Store.spec(entity);
        for (Map.Entry<String, Object> d : spec == null ? new LinkedHashMap<String, Object>().entrySet() : spec.getDefaults().entrySet()) {
            if (!spec.getEntries().containsKey(d.getKey())) {
                obj.set(d.getKey(), d.getValue());
            }
        }
        return obj;
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        return load(entity, select, filters, orderBy, -1);
    }

    /** The stored objects the filters select, in the order asked; top < 0 means all. */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : Query.run(entity, "id", filters, orderBy, -1)) {
            DynamicObject obj = Store.get(entity, row.get("id"));
            if (obj != null && !out.stream().anyMatch(o -> Store.key(o.getPkValue()).equals(Store.key(obj.getPkValue())))) {
                out.add(obj);
            }
            if (top >= 0 && out.size() >= top) {
                break;
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        DynamicObject[] all = load(entity, select, filters, orderBy, -1);
        int from = Math.min(all.length, pageIndex * pageSize);
        return java.util.Arrays.copyOfRange(all, from, Math.min(all.length, from + pageSize));
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get(type.getName(), pk);
            if (obj != null) {
                out.add(obj);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return Store.get(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        DynamicObject[] objs = load(entity, select, filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, IDataEntityType type) {
        return Store.get(type.getName(), pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, select, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        return loadFromCache(entity, select, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters, String orderBy) {
        return byPk(load(entity, select, filters, orderBy, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(load(pks, Store.type(entity)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, IDataEntityType type) {
        return byPk(load(pks, type));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        return kd.bos.servicehelper.operation.SaveServiceHelper.save(type, dataEntities);
    }
}
