/*
 * Keeps each value as an array of the value and its expiry time in milliseconds, in a static map
 * of this process. put without a timeout stores Long.MAX_VALUE, so that entry never expires;
 * expired entries are removed only when get reads them. The template dispense helpers keep two
 * strings per model under prefixed keys and remove both together.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application's shared cache: values by key, each kept until removed or until its timeout (seconds) passes.
 */
public class AppCacheServiceHelper {

    private static final String TEMPLATE_DISPENSE = "templateDispense_";
    private static final String TEMPLATE_DISPENSE_PART = "templateDispensePart_";
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    public static void put(String key, Object value) {
        CACHE.put(key, new Object[]{value, Long.MAX_VALUE});
    }

    public static <T> void put(String key, T value, int timeoutSeconds) {
        // Multiplying by 1000L works in long, so large timeouts don't overflow int; 60 seconds at
        // time T expires at T + 60000, and zero or a negative timeout expires at once.
        CACHE.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    /** The value kept under the key, as the type the caller reads it as. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        return (T) get(key, Object.class);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Class<T> clazz) {
        Object[] entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        // Only an expiry strictly before now counts as expired; an entry expiring exactly now is
        // still returned.
        if ((Long) entry[1] < System.currentTimeMillis()) {
            CACHE.remove(key);
            return null;
        }
        // The cast is unchecked and clazz is not compared, so a mismatched type shows up as
        // ClassCastException where the caller uses the value.
        return (T) entry[0];
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }

    public static void cacheTemplateDispenseCache(String modelNumber, String value) {
        put(TEMPLATE_DISPENSE + modelNumber, value);
    }

    public static String getTemplateDispenseCache(String modelNumber) {
        return get(TEMPLATE_DISPENSE + modelNumber);
    }

    public static void cacheTemplateDispenseCacheByPart(String modelNumber, String value) {
        put(TEMPLATE_DISPENSE_PART + modelNumber, value);
    }

    public static String getTemplateDispenseCacheByPart(String modelNumber) {
        return get(TEMPLATE_DISPENSE_PART + modelNumber);
    }

    public static void removeTemplateDispenseCache(String modelNumber) {
        remove(TEMPLATE_DISPENSE + modelNumber);
        remove(TEMPLATE_DISPENSE_PART + modelNumber);
    }
}
