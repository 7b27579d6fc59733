/*
 * Holds the current import process-wide in static fields: the context, a lazily created
 * BatchDbCache and the ids created in the current batch. Accessors such as getEntityName and
 * getModelId read the context and throw NullPointerException before setImportContext or after
 * removeCurrent; isDryRun is the only one that allows a missing context. clearBatchCache clears
 * and drops the cache and empties the id set.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.bcm.formplugin.dimension.batchimp.persist.BatchDbCache;

/**
 * 当前导入的上下文及成员缓存；校验与组装在线程池中并行执行，故按进程持有而非按线程
 */
public class ImportContextHolder {
    /**
     * volatile, so a context set by one thread is visible to worker threads.
     */
    private static volatile DimensionImportContext current;

    private static volatile BatchDbCache batchDbCache;

    private static final Set<Long> BATCH_NEW_IDS = ConcurrentHashMap.newKeySet();

    private ImportContextHolder() {
    }

    public static void setImportContext(DimensionImportContext context) {
        current = context;
    }

    public static DimensionImportContext getImportContext() {
        return current;
    }

    public static boolean isDryRun() {
        return current != null && current.isDryRun();
    }

    public static String getEntityName() {
        return current.getEntityName();
    }

    public static long getModelId() {
        return current.getImportModel().getLong("id");
    }

    public static long getDimensionId() {
        return current.getImportDimension().getLong("id");
    }

    public static ImportOperateType getImportType() {
        return current.getImportType();
    }

    /**
     * Synchronized so concurrent first calls create one instance. It shares its lock with
     * clearBatchCache.
     */
    public static synchronized BatchDbCache getOrCreateBatchDbCacheInstance() {
        if (batchDbCache == null) {
            batchDbCache = new BatchDbCache();
        }
        return batchDbCache;
    }

    public static void addBatchNewIds(Collection<Long> ids) {
        BATCH_NEW_IDS.addAll(ids);
    }

    public static Set<Long> getBatchNewIds() {
        // Returns an unmodifiable snapshot, so ids added later do not show up in a set already
        // returned.
        return Collections.unmodifiableSet(new HashSet<>(BATCH_NEW_IDS));
    }

    public static synchronized void clearBatchCache() {
        if (batchDbCache != null) {
            batchDbCache.clearCurrentBatchDBCache();
        }
        batchDbCache = null;
        BATCH_NEW_IDS.clear();
    }

    public static void removeCurrent() {
        current = null;
    }
}
