// Stand-in for the platform's per-user settings: a map per user and key.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings live only in this process's memory and are lost when it ends, unlike the platform,
 * which stores them.
 */
public final class UserConfigServiceHelper {
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    private UserConfigServiceHelper() {
    }

    public static String getSetting(long userId, String key) {
        return SETTINGS.get(userId + "/" + key);
    }

    public static void setSetting(long userId, String key, String value) {
        SETTINGS.put(userId + "/" + key, value);
    }

    public static void clearSetting(long userId, String key) {
        SETTINGS.remove(userId + "/" + key);
    }
}
