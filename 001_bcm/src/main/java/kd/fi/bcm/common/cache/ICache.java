/*
 * Defines a string-keyed cache contract: lookup that loads on a miss, direct put or replace, and
 * removal by key, key list, key prefix or everything.
 */
package kd.fi.bcm.common.cache;

/** A cache of objects by string key. */
public interface ICache {

    <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader);

    Object getIfPresent(String key);

    void put(String key, Object value);

    void replaceCache(String key, Object value);

    void invalidateByKey(String key);

    void invalidateByKeys(String[] keys);

    void invalidateStartsWithKey(String prefix);

    void invalidateAll();
}
