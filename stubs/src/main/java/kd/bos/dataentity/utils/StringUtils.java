// Stand-in for the platform's dataentity StringUtils: plain string tests; see HOST.md "Data".
package kd.bos.dataentity.utils;

public final class StringUtils {
    public static final String EMPTY = "";

    private StringUtils() {
    }

    public static String getEmpty() {
        return EMPTY;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isBlank(Object o) {
        return o == null || isBlank(o.toString());
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String join(Object[] items, String separator) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                b.append(separator);
            }
            b.append(items[i] == null ? "" : items[i]);
        }
        return b.toString();
    }

    public static String join(Iterable<?> items, String separator) {
        StringBuilder b = new StringBuilder();
        for (Object o : items) {
            if (b.length() > 0) {
                b.append(separator);
            }
            b.append(o == null ? "" : o);
        }
        return b.toString();
    }
}
