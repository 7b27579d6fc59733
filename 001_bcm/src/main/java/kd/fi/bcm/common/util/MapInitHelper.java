/*
 * Builds a map that keeps insertion order from alternating key and value arguments, with unchecked
 * casts.
 */
package kd.fi.bcm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapInitHelper {

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> ofMap(Object... keyValues) {
        Map<K, V> map = new LinkedHashMap<>();
        // An odd last argument has no value and is skipped.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((K) keyValues[i], (V) keyValues[i + 1]);
        }
        return map;
    }
}
