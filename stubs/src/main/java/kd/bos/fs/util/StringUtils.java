// Stand-in for the platform's file service string utilities.
package kd.bos.fs.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
