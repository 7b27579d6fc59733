/*
 * Formats and parses dates with SimpleDateFormat and converts to and from the client's
 * "/OADate(n)/" form, where n is a day count from 1899-12-30 that may be fractional. Parsing tries
 * a fixed list of patterns strictly, one after another, and needs one of them to consume the whole
 * text. Formatting, field reads and the OADate conversions use the default time zone through
 * Calendar and SimpleDateFormat.
 */
package kd.fi.bcm.spread.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE = "yyyy-MM-dd";
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss.S", DATE_TIME, "yyyy-MM-dd HH:mm", DATE,
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd"};
    /** Day 0 of OLE automation dates: 1899-12-30. */
    private static final long OA_EPOCH_DAYS_BEFORE_1970 = 25569L;

    public static String format(Date date) {
        return format(date, DATE_TIME);
    }

    public static String format(Date date, String pattern) {
        // A null date gives null. A new formatter is made on each call because SimpleDateFormat
        // keeps state while it formats and is not thread-safe.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(Date date) {
        return format(date, DATE);
    }

    /** Parses "yyyy-MM-dd" with an optional time, also with '/' separators or as yyyyMMdd. */
    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            // Null text fails with a ParseException at offset 0, the same kind of exception as
            // unreadable text.
            throw new ParseException("null date", 0);
        }
        String s = text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            // Strict parsing: "2020-02-30" is rejected instead of rolling over to March 1.
            f.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Date d = f.parse(s, pos);
            // The match must reach the end of the trimmed text. "yyyy-MM-dd" on "2020-01-01 10:00"
            // stops at index 10, so that pattern does not count as a match.
            if (d != null && pos.getIndex() == s.length()) {
                return d;
            }
        }
        throw new ParseException("Unparseable date: \"" + text + "\"", 0);
    }

    /** Like {@link #parseDate}, also reading the client's "/OADate(n)/" form. */
    public static Date parseStrDate(String text) throws ParseException {
        if (text != null && text.trim().startsWith("/OADate(")) {
            // The number is the text between "/OADate(" and the first ')'. For example,
            // "/OADate(45000.5)/" gives "45000.5".
            String n = text.trim().substring("/OADate(".length(), text.trim().indexOf(')'));
            BigDecimal days = new BigDecimal(n);
            Calendar c = Calendar.getInstance();
            // Clearing zeroes the time fields, so counting starts at local midnight of 1899-12-30.
            c.clear();
            c.set(1899, Calendar.DECEMBER, 30);
            c.add(Calendar.DAY_OF_MONTH, days.intValue());
            // The fraction becomes milliseconds: 45000.5 gives 45000 days plus 0.5 × 86400000 =
            // 43200000 ms, which is 12:00 local time.
            c.add(Calendar.MILLISECOND, days.subtract(new BigDecimal(days.intValue())).multiply(BigDecimal.valueOf(86400000L)).intValue());
            return c.getTime();
        }
        return parseDate(text);
    }

    /** The date as the client's OLE automation date, "/OADate(days since 1899-12-30)/", in local time. */
    public static String convertToOADate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Zone and DST offsets are added so the count follows local wall-clock time. At UTC+8,
        // local midnight of 1970-01-02 is 57600000 ms; adding 28800000 gives 86400000, which is 1
        // day, plus 25569 = 25570.
        long localMillis = date.getTime() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        // The count is kept to 10 decimals. stripTrailingZeros with toPlainString makes a whole
        // day print as "25570", not "25570.0000000000" or "2.557E+4".
        BigDecimal days = BigDecimal.valueOf(localMillis).divide(BigDecimal.valueOf(86400000L), 10, RoundingMode.HALF_UP)
                .add(BigDecimal.valueOf(OA_EPOCH_DAYS_BEFORE_1970)).stripTrailingZeros();
        return "/OADate(" + days.toPlainString() + ")/";
    }

    public static int getYear(Date date) {
        return field(date, Calendar.YEAR);
    }

    /** The month, 1 to 12. */
    public static int getMonth(Date date) {
        // Calendar counts months from 0, so 1 is added.
        return field(date, Calendar.MONTH) + 1;
    }

    public static Date getDayBefore(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Stepping back through Calendar keeps the local clock time across month ends and DST
        // changes.
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }

    public static boolean dayEquals(Date a, Date b) {
        if (a == null || b == null) {
            // Two nulls are equal; a null and a date are not.
            return a == b;
        }
        // Only the local calendar day is compared, so 09:00 and 23:00 on the same day are equal.
        return formatDate(a).equals(formatDate(b));
    }

    private static int field(Date date, int field) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(field);
    }
}
