package kd.fi.bcm.common.util;

import java.math.BigDecimal;
import java.util.Objects;

public class CheckValueUtil {

    /** Whether two cell values are the same; numbers compare by value, empty text equals null. */
    public static boolean compareObject(Object a, Object b) {
        Object x = a instanceof String && ((String) a).isEmpty() ? null : a;
        Object y = b instanceof String && ((String) b).isEmpty() ? null : b;
        if (x instanceof Number && y instanceof Number) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString())) == 0;
        }
        return Objects.equals(x, y);
    }
}
