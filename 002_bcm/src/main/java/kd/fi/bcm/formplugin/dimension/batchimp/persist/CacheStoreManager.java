/*
 * Static in-memory store keyed by member id, into which members go instead of the database during
 * a dry run. Every method synchronizes on the class, so parallel threads reading and writing the
 * map do not interleave. Contents stay until clearStore, so it has to be cleared between imports.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.fi.bcm.common.json.JacksonUtils;

/**
 * 试运行的工作库：试运行时成员不入数据库而存于此，结束时序列化供查看
 */
public class CacheStoreManager {
    /**
     * LinkedHashMap keeps first-insertion order; storing an id again replaces the member but keeps
     * its place.
     */
    private static final Map<Long, DynamicObject> WORK_STORE = new LinkedHashMap<>(16);

    private CacheStoreManager() {
    }

    public static synchronized void store(Collection<DynamicObject> members) {
        for (DynamicObject member : members) {
            WORK_STORE.put(member.getLong("id"), member);
        }
    }

    public static synchronized List<DynamicObject> listAll() {
        // Returns a new list, but the member objects in it are the stored ones.
        return new ArrayList<>(WORK_STORE.values());
    }

    public static synchronized DynamicObject get(long id) {
        return WORK_STORE.get(id);
    }

    /** 工作库成员序列化为 JSON：基础资料字段取其 id */
    public static synchronized String serializeCurrentWorkStore() {
        List<Map<String, Object>> rows = new ArrayList<>(WORK_STORE.size());
        for (DynamicObject member : WORK_STORE.values()) {
            Map<String, Object> row = new LinkedHashMap<>(16);
            for (IDataEntityProperty prop : member.getDataEntityType().getProperties()) {
                Object value = member.get(prop.getName());
                if (value instanceof DynamicObject) {
                    // Reference fields are written as their primary key, so a parent object
                    // becomes its id.
                    value = ((DynamicObject) value).getPkValue();
                } else if (value instanceof Collection) {
                    // Collection values such as entry rows are left out of the JSON.
                    continue;
                }
                row.put(prop.getName(), value);
            }
            rows.add(row);
        }
        return JacksonUtils.toJson(rows);
    }

    public static synchronized void clearStore() {
        WORK_STORE.clear();
    }
}
