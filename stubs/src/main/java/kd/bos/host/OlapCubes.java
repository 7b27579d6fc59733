// Stand-in helper: the in-memory OLAP cubes, one per model; a cell is keyed by the member number of each dimension.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class OlapCubes {
    private static final Map<String, Map<Map<String, String>, Map<String, Object>>> CUBES = new HashMap<>();

    private OlapCubes() {
    }

    private static Map<Map<String, String>, Map<String, Object>> cube(String cubeName) {
        return CUBES.computeIfAbsent(cubeName, k -> new HashMap<>());
    }

    /** Writes one cell measure; null removes it; with increment a number is added to the stored one. */
    public static synchronized void write(String cubeName, Map<String, String> coordinates, String measure,
            Object value, boolean increment) {
        Map<String, String> key = Collections.unmodifiableMap(new TreeMap<>(coordinates));
        Map<Map<String, String>, Map<String, Object>> cube = cube(cubeName);
        Map<String, Object> cell = cube.computeIfAbsent(key, k -> new HashMap<>());
        if (value == null) {
            cell.remove(measure);
        } else if (increment) {
            cell.put(measure, add(cell.get(measure), value));
        } else {
            cell.put(measure, value);
        }
        if (cell.isEmpty()) {
            cube.remove(key);
        }
    }

    /** The stored cells whose members lie in the filter (dimension -> allowed member numbers). */
    public static synchronized List<Map.Entry<Map<String, String>, Map<String, Object>>> read(String cubeName,
            Map<String, ? extends java.util.Collection<String>> filter) {
        List<Map.Entry<Map<String, String>, Map<String, Object>>> result = new ArrayList<>();
        for (Map.Entry<Map<String, String>, Map<String, Object>> e : cube(cubeName).entrySet()) {
            boolean match = true;
            for (Map.Entry<String, ? extends java.util.Collection<String>> f : filter.entrySet()) {
                if (!f.getValue().contains(e.getKey().get(f.getKey()))) {
                    match = false;
                    break;
                }
            }
            if (match) {
                result.add(new java.util.AbstractMap.SimpleImmutableEntry<>(e.getKey(), new HashMap<>(e.getValue())));
            }
        }
        return result;
    }

    public static synchronized void clear(String cubeName) {
        CUBES.remove(cubeName);
    }

    public static Object add(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Values.toDecimal(a).add(Values.toDecimal(b));
        }
        return b == null ? a : b;
    }

}
