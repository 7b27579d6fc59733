// Stand-in for the platform's thread cache: a map per thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public final class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> MAP = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key) {
        return (T) MAP.get().get(key);
    }

    /** The cached value, or the loader's (cached when not null); the caller names the value's type. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, CacheLoader<?> loader) {
        Object value = MAP.get().get(key);
        if (value == null) {
            value = loader.load();
            if (value != null) {
                MAP.get().put(key, value);
            }
        }
        return (T) value;
    }

    public static void put(Object key, Object value) {
        MAP.get().put(key, value);
    }

    public static boolean exists(Object key) {
        return MAP.get().containsKey(key);
    }

    public static void remove(Object key) {
        MAP.get().remove(key);
    }

    public static void clear() {
        MAP.get().clear();
    }
}
