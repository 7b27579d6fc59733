// Stand-in for the platform's login string utilities.
package kd.bos.login.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String[] split(String s, String separator) {
        return s == null ? null : s.split(java.util.regex.Pattern.quote(separator));
    }
}
