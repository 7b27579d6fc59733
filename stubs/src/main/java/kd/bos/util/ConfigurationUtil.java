// Stand-in for the platform's configuration: system properties; set() tells the key's observers.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps settings as JVM system properties; set() stores one, then calls that key's listeners in
 * registration order.
 */
public final class ConfigurationUtil {
    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void set(String key, String value) {
        System.setProperty(key, value);
        LISTENERS.getOrDefault(key, java.util.Collections.emptyList()).forEach(l -> l.onChange(key, value));
    }
}
