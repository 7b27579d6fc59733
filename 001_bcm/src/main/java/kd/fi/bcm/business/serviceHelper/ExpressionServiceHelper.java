package kd.fi.bcm.business.serviceHelper;

/**
 * Reading parsed expressions, where each function stands as a variable of capital letters.
 */
public class ExpressionServiceHelper {

    /** True at the first letter of a variable: the character before is not a capital letter. */
    public static boolean checkFactorComplete(int index, String expr) {
        return index == 0 || !(expr.charAt(index - 1) >= 'A' && expr.charAt(index - 1) <= 'Z');
    }
}
