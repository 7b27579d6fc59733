/*
 * Holds separator strings as constants; ADJUST_ACCOUNT and S_SPLIT have the same value, a
 * semicolon.
 */
package kd.fi.bcm.common;

public class SystemSeparatorChar {
    public static final String LONGNUMBER_SEPARAROT = "!";
    public static final String NAME_AND_NUMBER = "|";
    public static final String ADJUST_ACCOUNT = ";";
    public static final String S_SPLIT = ";";
    public static final String COLON_SPLIT = ":";
}
