/*
 * Caches read-only lookups for one import in static concurrent maps that every thread shares. The
 * first map holds a running sequence counter for each parent, seeded from the database. The second
 * holds, for each model, its business change types keyed by number. Both fill lazily on first
 * request and stay until clear() empties them, so clear() has to run when the import ends or the
 * next import reuses stale counters and types.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 导入期间只读数据的缓存：上级下成员的最大序号、业务变更类型；导入结束时清空
 */
public class BatchImportReadOnlyCache {
    /**
     * Keyed by parent member id; each counter holds the last sequence already handed out under
     * that parent.
     */
    private static final Map<Long, AtomicInteger> MAX_SEQS = new ConcurrentHashMap<>(16);

    private static final Map<String, Map<String, DynamicObject>> BIZ_CHANGE_TYPES = new ConcurrentHashMap<>(4);

    private BatchImportReadOnlyCache() {
    }

    /** 上级下新成员的序号：首次取库中该上级下最大序号，之后逐次加一 */
    public static int getNexMemberMaxSeq(long parentId) {
        // The query runs once per parent. For example, stored dseq values 3 and 7 seed the counter
        // with 7, so calls return 8, 9, 10 and so on. A parent with no children seeds 0, so its
        // first call returns 1.
        return MAX_SEQS.computeIfAbsent(parentId, id -> {
            int max = 0;
            for (DynamicObject row : QueryServiceHelper.query(ImportContextHolder.getEntityName(), "dseq",
                    new QFilter("parent", "=", id).toArray())) {
                max = Math.max(max, row.getInt("dseq"));
            }
            return new AtomicInteger(max);
        }).incrementAndGet();
    }

    /** 体系内的业务变更类型（体系内定义优先于预置），不存在时为 null */
    public static DynamicObject getAllBizChangeType(String number, long modelId) {
        Map<String, DynamicObject> types = BIZ_CHANGE_TYPES.computeIfAbsent(String.valueOf(modelId), k -> {
            Map<String, DynamicObject> map = new ConcurrentHashMap<>(16);
            QFilter filter = new QFilter("model", "=", modelId);
            filter.or(new QFilter("model", "=", 0L).and("isdefault", "=", "1"));
            for (DynamicObject row : QueryServiceHelper.query("bcm_invchangetype", "id,number,name,change,isdefault,model.id", filter.toArray())) {
                // A model-specific row replaces a preset row with the same number whatever the
                // query order. A preset row only fills a number not yet present.
                if (!map.containsKey(row.getString("number")) || row.getLong("model.id") != 0L) {
                    map.put(row.getString("number"), row);
                }
            }
            return map;
        });
        return types.get(number);
    }

    public static void clear() {
        MAX_SEQS.clear();
        BIZ_CHANGE_TYPES.clear();
    }
}
