/*
 * Converts row values to String, BigDecimal, int or Date. Text input is trimmed first. Null or
 * blank input gives null, except in objToInt.
 */
package kd.fi.bcm.business.sql.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Converts the values of result rows to the types callers read.
 */
public class TypeConversionUtils {

    public static String objToString(Object obj) {
        return obj == null ? null : obj.toString();
    }

    public static BigDecimal objToBigDecimal(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        if (obj instanceof Number) {
            // Going through toString keeps the printed digits, so a Double 0.1 becomes 0.1 and not
            // its binary expansion.
            return new BigDecimal(obj.toString());
        }
        String s = obj.toString().trim();
        // Text that is not a number throws NumberFormatException.
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static int objToInt(Object obj) {
        // Null throws NullPointerException, and intValue drops any fraction of a Number, so 2.9
        // gives 2.
        return obj instanceof Number ? ((Number) obj).intValue() : Integer.parseInt(obj.toString().trim());
    }

    public static Date objToDate(Object obj) {
        if (obj == null || obj instanceof Date) {
            return (Date) obj;
        }
        if (obj instanceof Number) {
            // A Number is read as epoch milliseconds.
            return new Date(((Number) obj).longValue());
        }
        String s = obj.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            // Text longer than 10 characters is parsed with a time of day; shorter text is parsed
            // as a date only. A new formatter is made per call, so none is shared across threads.
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
