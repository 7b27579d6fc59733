/*
 * Null-safe equality: two nulls are equal, while a null and a non-null are not.
 */
package kd.fi.bcm.fel.common;

import java.util.Objects;

public class ObjectUtils {

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean notEqual(Object a, Object b) {
        return !Objects.equals(a, b);
    }
}
