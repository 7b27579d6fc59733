// Stand-in for the platform's string utilities.
package kd.bos.util;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Null-tolerant string helpers; isNumeric accepts only non-empty runs of digits, so a sign or a
 * decimal point makes it false.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static String getEmpty() {
        return "";
    }

    /** A blank text counts as empty, as the callers take it (they fill an empty slot or text with " "). */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isNumeric(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * Clamps start and end to the string, so a reversed or out-of-range span gives "" instead of
     * throwing.
     */
    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        int e = Math.min(end, s.length());
        int b = Math.max(0, start);
        return b >= e ? "" : s.substring(b, e);
    }

    public static String join(Object[] items, String separator) {
        return items == null ? null : Stream.of(items).map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static String join(Collection<?> items, String separator) {
        return items == null ? null : items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static int countCharAtString(String s, char c) {
        return s == null ? 0 : (int) s.chars().filter(x -> x == c).count();
    }
}
