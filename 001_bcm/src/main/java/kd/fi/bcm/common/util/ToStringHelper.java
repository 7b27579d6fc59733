/*
 * Builds log text from an object's fields by reflection, writing arrays element by element;
 * collections and maps use their own toString.
 */
package kd.fi.bcm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/** Text of an object from its fields, for logs. */
public class ToStringHelper {

    /** ClassName{field=value, ...} of the object's own and inherited instance fields. */
    public static String reflectionToString(Object obj) {
        if (obj == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(obj.getClass().getSimpleName()).append('{');
        boolean first = true;
        // Walks from the class up to Object without including it, so the class's own fields come
        // before inherited ones.
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                // Needed to read private fields; any IllegalAccessException that still occurs is
                // rethrown unchecked.
                f.setAccessible(true);
                try {
                    // Field values are not expanded further: non-array values use their own
                    // toString, and null prints "null".
                    sb.append(first ? "" : ", ").append(f.getName()).append('=').append(valueToString(f.get(obj)));
                    first = false;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return sb.append('}').toString();
    }

    /** Like reflectionToString, also spelling out arrays, collections and maps. */
    public static String deepToString(Object obj) {
        if (obj == null || obj instanceof Collection || obj instanceof Map || obj.getClass().isArray()) {
            return valueToString(obj);
        }
        return reflectionToString(obj);
    }

    private static String valueToString(Object v) {
        if (v instanceof Object[]) {
            return Arrays.deepToString((Object[]) v);
        }
        if (v != null && v.getClass().isArray()) {
            // Wrapping a primitive array lets deepToString print it, e.g. int[]{1,2} becomes "[[1,
            // 2]]", and the pattern strips the outer brackets to give "[1, 2]".
            return Arrays.deepToString(new Object[]{v}).replaceAll("^\\[|\\]$", "");
        }
        return String.valueOf(v);
    }
}
