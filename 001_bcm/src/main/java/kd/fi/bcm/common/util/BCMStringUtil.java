/*
 * Offers a trim that strips more than String.trim: any character that Character counts as
 * whitespace or as a space character.
 */
package kd.fi.bcm.common.util;

public class BCMStringUtil {

    /** The text without leading and trailing white space, full-width spaces included. */
    public static String trim(String text) {
        if (text == null) {
            return null;
        }
        int start = 0;
        int end = text.length();
        while (start < end && isSpace(text.charAt(start))) {
            start++;
        }
        // The condition end > start keeps the two scans from crossing, so a string made only of
        // spaces gives "".
        while (end > start && isSpace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    private static boolean isSpace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
