/*
 * Checks that a member number holds only letters, digits, dots, hyphens and underscores and starts
 * with none of those three symbols.
 */
package kd.fi.bcm.business.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BCMNumberRule {

    public static boolean checkNumber(String number) {
        String regEx = "^(?!_)[A-Za-z0-9_.-]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        // Example: "A1.b-c" passes, "-A1" fails the startsWith checks, and an empty string fails
        // because the pattern needs at least one character.
        return matcher.matches() && !number.startsWith(".") && !number.startsWith("_") && !number.startsWith("-");
    }
}
