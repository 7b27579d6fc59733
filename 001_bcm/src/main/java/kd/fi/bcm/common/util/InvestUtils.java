/*
 * Converts a loose value to BigDecimal: null and blank text give zero, numbers go through their
 * text form, and text is trimmed and stripped of commas, so "1,234.50" gives 1234.50; other text
 * throws NumberFormatException.
 */
package kd.fi.bcm.common.util;

import java.math.BigDecimal;

public class InvestUtils {

    /** A number from a cell or field value; an empty value is 0. */
    public static BigDecimal convertToBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String s = value.toString().trim().replace(",", "");
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Double convertToDouble(Object value) {
        return convertToBigDecimal(value).doubleValue();
    }
}
