/*
 * Converts loose values to Long, with 0 as the empty value: numbers are narrowed with longValue, a
 * DynamicObject gives its "id", and text is parsed as a long or else as a decimal with the
 * fraction cut off, so "12.9" gives 12.
 */
package kd.fi.bcm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class LongUtil {

    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).get("id"));
        }
        String s = value.toString().trim();
        // Blank text and the word "null" in any case count as 0, like a null value.
        if (s.isEmpty() || "null".equalsIgnoreCase(s)) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    public static boolean isvalidLong(Object value) {
        if (value == null) {
            return false;
        }
        try {
            // Zero counts as not valid, and text that is no number at all makes toLong throw,
            // which is caught here as invalid.
            return toLong(value) != 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static List<Long> toLongList(Collection<?> values) {
        List<Long> result = new ArrayList<>();
        if (values != null) {
            for (Object v : values) {
                result.add(toLong(v));
            }
        }
        return result;
    }
}
