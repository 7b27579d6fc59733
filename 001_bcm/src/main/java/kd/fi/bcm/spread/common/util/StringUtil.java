package kd.fi.bcm.spread.common.util;

import java.util.regex.Pattern;

public class StringUtil {

    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

    /** True for null, empty or blank text. */
    public static boolean isEmptyString(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Null-safe equality of two texts. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True when the text is a plain number such as -12.5 or 3E2. */
    public static boolean checkNumber(String s) {
        return s != null && NUMBER.matcher(s).matches();
    }
}
