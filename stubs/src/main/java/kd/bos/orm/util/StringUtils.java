// Stand-in for the platform's orm StringUtils: plain string tests; see HOST.md "Data".
package kd.bos.orm.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
