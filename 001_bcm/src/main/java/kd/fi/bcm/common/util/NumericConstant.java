/*
 * Named integer constants for twenty and ten thousand.
 */
package kd.fi.bcm.common.util;

public class NumericConstant {
    public static final int TWENTY = 20;
    public static final int TEN_THOUSAND = 10000;
}
