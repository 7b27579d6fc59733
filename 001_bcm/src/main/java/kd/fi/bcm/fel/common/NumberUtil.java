/*
 * Converts values to BigDecimal for calculation.
 */
package kd.fi.bcm.fel.common;

import java.math.BigDecimal;

public class NumberUtil {

    /** The number as a BigDecimal; null and blank text give zero. */
    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        // valueOf goes through the double's shortest text, so 0.1 stays 0.1. Other values use
        // their trimmed text, and non-numeric text throws NumberFormatException.
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }
}
