package kd.fi.bcm.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A cache of this process only, by key. */
public class LocalCacheHelper {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static void put(String key, Object value) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }

    /** The cached value if it is of the type, else null. */
    public static <T> T get(String key, Class<T> type) {
        Object value = CACHE.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
