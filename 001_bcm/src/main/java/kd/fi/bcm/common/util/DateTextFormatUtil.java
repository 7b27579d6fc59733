package kd.fi.bcm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTextFormatUtil {
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    /** A date from a date, a time in milliseconds or a date text; null when there is none. */
    public static Date getFormatDateTime(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        if (s.matches("\\d+")) {
            return new Date(Long.parseLong(s));
        }
        for (String p : PATTERNS) {
            try {
                return new SimpleDateFormat(p).parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }
}
