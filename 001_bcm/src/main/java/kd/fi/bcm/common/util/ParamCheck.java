/*
 * Guards that throw IllegalArgumentException for a null value, a null or empty collection, or a
 * null or whitespace-only string, and otherwise return quietly.
 */
package kd.fi.bcm.common.util;

import java.util.Collection;

/** Rejects missing arguments. */
public class ParamCheck {

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("param is null");
        }
    }

    public static void checkNotEmpty(Collection<?> value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("param is empty");
        }
    }

    public static void checkNotBlank(String value) {
        // Because of trim, a string of only spaces fails the same way as an empty one.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("param is blank");
        }
    }
}
