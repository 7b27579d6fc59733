package kd.fi.bcm.business.permission.permclass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;

/**
 * The current user's permission on the records of one entity through their permission classes, kept in
 * the page cache: permission value ("1" none, "2" read, "3" write) -> record ids.
 */
public class PermClassCache {

    private static final String KEY = "permclass_permission_";

    public static void cachePermission(IPageCache pageCache, String entityName, String modelId) {
        Map<String, List<Long>> perms = new HashMap<>();
        PermClassEntityHelper.getPermissionMap(entityName, modelId, RequestContext.get().getUserId()).asMap()
                .forEach((perm, ids) -> perms.put(perm, new ArrayList<>(ids)));
        for (DataTypeEnum type : DataTypeEnum.values()) {
            pageCache.put(KEY + type.getIndex(), JSON.toJSONString(perms.getOrDefault(type.getIndex(), new ArrayList<>())));
        }
    }

    /** The ids of the records on which the cached permission is the given value. */
    public static List<Long> getPermissionMap(IPageCache pageCache, String permIndex) {
        String json = pageCache.get(KEY + permIndex);
        return json == null ? new ArrayList<>() : new ArrayList<>(JSON.parseArray(json, Long.class));
    }

    /**
     * The ids of the rows (id, parent.id) the user may see: rows that are not denied and lie under no
     * denied row.
     */
    public static Set<Long> getPermissionIds(IPageCache pageCache, Collection<DynamicObject> rows) {
        Set<Long> denied = new HashSet<>(getPermissionMap(pageCache, DataTypeEnum.NO.getIndex()));
        Map<Long, Long> parents = new HashMap<>();
        rows.forEach(r -> parents.put(r.getLong("id"), r.getLong("parent.id")));
        Set<Long> ids = new HashSet<>();
        for (Long id : parents.keySet()) {
            boolean allowed = true;
            Set<Long> seen = new HashSet<>();
            for (Long cur = id; cur != null && cur != 0L && seen.add(cur); cur = parents.get(cur)) {
                if (denied.contains(cur)) {
                    allowed = false;
                    break;
                }
            }
            if (allowed) {
                ids.add(id);
            }
        }
        return ids;
    }
}
