package kd.fi.bcm.common.cache;

import java.util.EnumMap;
import java.util.Map;

import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.common.enums.CacheTypeEnum;

/** The application's caches: a common cache, a cache per cache type and one of business statuses. */
public class GlobalCacheServiceHelper {
    private static final Map<CacheTypeEnum, ICache> CACHES = new EnumMap<>(CacheTypeEnum.class);
    private static final ICache BIZ_STATUS = new MapCache();

    static {
        for (CacheTypeEnum type : CacheTypeEnum.values()) {
            CACHES.put(type, new MapCache());
        }
    }

    /** Produces the value of a key that is not cached yet. */
    @FunctionalInterface
    public interface ILoader<T> {
        T load();
    }

    public static ICache getCache(CacheTypeEnum type) {
        return CACHES.get(type);
    }

    public static ICache getCommonCache() {
        return CACHES.get(CacheTypeEnum.CommonCache);
    }

    public static ICache getBizStatusCache() {
        return BIZ_STATUS;
    }

    public static <T> T getOrLoadFromCommonCache(String key, ILoader<T> loader) {
        return getCommonCache().getOrLoad(key, loader);
    }

    /** A value derived from dimension members, kept until the member cache is cleared. */
    public static <T> T getOrLoadNode(String key, ILoader<T> loader) {
        return getCache(CacheTypeEnum.DimMemberCache).getOrLoad(key, loader);
    }

    /** Like getOrLoadNode, for a key that does not depend on a model. */
    public static <T> T getOrLoadNodeFixKey(String key, ILoader<T> loader) {
        return getOrLoadNode(key, loader);
    }

    public static void replaceCache(CacheTypeEnum type, String key, Object value) {
        getCache(type).replaceCache(key, value);
    }

    public static void invalidateCacheByKey(String key) {
        for (ICache cache : CACHES.values()) {
            cache.invalidateByKey(key);
        }
    }

    /** Drops the cached model of the template. */
    public static void invalidateTemplateModel(String templateId) {
        TemplateServiceHelper.removeTemplateModelCacheByIds(0L, new Object[]{templateId});
    }
}
