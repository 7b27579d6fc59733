// Stand-in for the platform's earlywarn StringUtil: plain string tests; see HOST.md "Data".
package kd.bos.entity.earlywarn.kit;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String toString(Object o) {
        return o == null ? "" : String.valueOf(o);
    }
}
