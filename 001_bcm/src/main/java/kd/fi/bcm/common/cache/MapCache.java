/*
 * Implements ICache with a ConcurrentHashMap. Null values are never stored, so a null read always
 * means the key is absent.
 */
package kd.fi.bcm.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An {@link ICache} held in a map of this process. */
public class MapCache implements ICache {
    private final Map<String, Object> map = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        Object value = map.get(key);
        // Read, load and put are separate steps, so two threads that miss at once may both run the
        // loader, and the later put wins. A null result from the loader is not cached, so the
        // loader runs again on the next call.
        if (value == null) {
            value = loader.load();
            if (value != null) {
                map.put(key, value);
            }
        }
        return (T) value;
    }

    @Override
    public Object getIfPresent(String key) {
        return map.get(key);
    }

    @Override
    public void put(String key, Object value) {
        // Null means removal, since ConcurrentHashMap rejects null values.
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    @Override
    public void replaceCache(String key, Object value) {
        put(key, value);
    }

    @Override
    public void invalidateByKey(String key) {
        map.remove(key);
    }

    @Override
    public void invalidateByKeys(String[] keys) {
        for (String key : keys) {
            map.remove(key);
        }
    }

    @Override
    public void invalidateStartsWithKey(String prefix) {
        // Removing through the keySet view drops the map entries. Prefix "m1_" removes "m1_a" and
        // "m1_b" but keeps "m10".
        map.keySet().removeIf(k -> k.startsWith(prefix));
    }

    @Override
    public void invalidateAll() {
        map.clear();
    }
}
