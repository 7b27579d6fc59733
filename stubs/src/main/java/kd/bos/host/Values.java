// Stand-in helper: the plain value conversions and comparisons the data stand-in shares; see HOST.md "Data".
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {
    private Values() {
    }

    /** A reference to base data compares and converts as its primary key; a multi-language text as its string. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    public static String toStr(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof java.sql.Clob) {
            try {
                java.sql.Clob c = (java.sql.Clob) v;
                return c.getSubString(1, (int) c.length());
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return v.toString();
    }

    public static BigDecimal toDecimal(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof java.math.BigInteger) {
            return new BigDecimal((java.math.BigInteger) v);
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if ("true".equalsIgnoreCase(s)) {
            return BigDecimal.ONE;
        }
        if ("false".equalsIgnoreCase(s)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(s);
    }

    public static boolean isNumeric(Object v) {
        v = plain(v);
        if (v instanceof Number) {
            return true;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return !s.isEmpty() && s.matches("[-+]?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");
        }
        return false;
    }

    public static long toLong(Object v) {
        BigDecimal d = toDecimal(v);
        return d == null ? 0L : d.longValue();
    }

    public static int toInt(Object v) {
        BigDecimal d = toDecimal(v);
        return d == null ? 0 : d.intValue();
    }

    public static boolean toBool(Object v) {
        v = plain(v);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        v = plain(v);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public static boolean equal(Object a, Object b) {
        return compare(a, b) == 0;
    }

    /** Compares two values as numbers where both read as numbers, as dates where one is a date, else as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b)) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            Comparable<Object> c = (Comparable<Object>) a;
            return c.compareTo(b);
        }
        return toStr(a).compareTo(toStr(b));
    }

    /** SQL-style pattern match: % any run, _ one character. */
    public static boolean like(Object v, Object pattern) {
        String s = toStr(v);
        String p = toStr(pattern);
        if (s == null || p == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : p.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.DOTALL).matcher(s).matches();
    }

    public static Object convert(Object v, Class<?> type) {
        if (type == String.class) {
            return toStr(v);
        }
        if (type == Long.class || type == long.class) {
            return v == null ? null : toLong(v);
        }
        if (type == Integer.class || type == int.class) {
            return v == null ? null : toInt(v);
        }
        if (type == BigDecimal.class) {
            return toDecimal(v);
        }
        if (type == Boolean.class || type == boolean.class) {
            return v == null ? null : toBool(v);
        }
        if (type == Date.class) {
            return toDate(v);
        }
        return v;
    }
}
