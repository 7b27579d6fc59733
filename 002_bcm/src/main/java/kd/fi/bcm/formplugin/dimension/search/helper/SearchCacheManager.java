/*
 * Holds one process-wide Guava cache of member search objects, keyed by strings the callers build.
 * Every instance returns the same static cache, which keeps at most 200 entries and drops an entry
 * 30 minutes after its last read or write.
 */
package kd.fi.bcm.formplugin.dimension.search.helper;

import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;

/**
 * 维度成员搜索的缓存：按（体系、维度、方案、搜索串）缓存搜索结果，进程内共用，30 分钟未访问即失效
 */
public class SearchCacheManager {
    private static final Cache<String, DimensionMemberSearch> DIMENSION_MEMBER_SEARCH = CacheBuilder.newBuilder()
            .maximumSize(200).expireAfterAccess(30, TimeUnit.MINUTES).build();

    public Cache<String, DimensionMemberSearch> getDimensionMemberSearch() {
        return DIMENSION_MEMBER_SEARCH;
    }
}
