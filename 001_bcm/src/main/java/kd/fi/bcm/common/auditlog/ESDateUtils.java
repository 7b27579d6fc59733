/*
 * Converts dates to and from the UTC ISO 8601 text that the log index stores, building a fresh
 * formatter on every call.
 */
package kd.fi.bcm.common.auditlog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Dates as the log index keeps them: ISO 8601 in UTC. */
public class ESDateUtils {
    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * A new formatter each time, since SimpleDateFormat keeps mutable state. The zone must be UTC
     * because the 'Z' in the pattern is only a literal.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat(PATTERN);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public static String formatUTCDateFormat(Date date) {
        return format().format(date);
    }

    public static Date parseUTCDate(Object value) throws ParseException {
        if (value instanceof Date) {
            return (Date) value;
        }
        // A Number is taken as epoch milliseconds. Anything else is parsed from its text, so null
        // becomes "null" and throws ParseException.
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return format().parse(String.valueOf(value));
    }
}
