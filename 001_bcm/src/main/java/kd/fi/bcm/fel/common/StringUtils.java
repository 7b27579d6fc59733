/*
 * Null-tolerant text checks, substring counting and MD5 hashing.
 */
package kd.fi.bcm.fel.common;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    public static final String EMPTY = "";

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        // Null and whitespace-only text both count as blank.
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        // Compares content, so a StringBuilder and a String with the same characters are equal.
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    /** How often sub occurs in s, without overlaps. */
    public static int countCharAtString(String s, String sub) {
        if (isEmpty(s) || isEmpty(sub)) {
            return 0;
        }
        int count = 0;
        // Searching again after the whole match skips overlaps, e.g. "aaaa" with "aa" counts 2,
        // not 3.
        for (int i = s.indexOf(sub); i >= 0; i = s.indexOf(sub, i + sub.length())) {
            count++;
        }
        return count;
    }

    /** The MD5 of the UTF-8 text as 32 lower-case hex digits. */
    public static String stringToMD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive and %032x pads with leading zeros, so the result
            // is always 32 digits; a null s throws NullPointerException.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
