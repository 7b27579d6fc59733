/*
 * Converts between column numbers and column letters in bijective base 26, which has no zero
 * digit, so 26 is Z and 27 is AA.
 */
package kd.fi.bcm.formplugin.intergration.util;

import java.util.Locale;

/** Spreadsheet column letters and column numbers (A = 1, Z = 26, AA = 27). */
public class TurnSystem26Util {

    public static int FromNumberSystem26(String letters) {
        int n = 0;
        for (char c : letters.trim().toUpperCase(Locale.ENGLISH).toCharArray()) {
            n = n * 26 + (c - 'A' + 1);
        }
        return n;
    }

    public static String ToNumberSystem26(int n) {
        StringBuilder sb = new StringBuilder();
        while (n > 0) {
            // Subtracting 1 first makes 26 give Z instead of a carry. For example, 28 gives m=1
            // ('B') and then n=1 gives 'A', so the result is AB.
            int m = (n - 1) % 26;
            sb.insert(0, (char) ('A' + m));
            n = (n - m - 1) / 26;
        }
        return sb.toString();
    }
}
