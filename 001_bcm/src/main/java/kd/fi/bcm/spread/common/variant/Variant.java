/*
 * Any Number is numeric, and so is any String that BigDecimal can parse once trimmed. Arithmetic
 * converts both sides with toBigDecimal, so null, blank or non-numeric text and false all count as
 * zero. Ordering and equality treat null as a number and compare numbers by value, ignoring scale;
 * otherwise they fall back to text order or Object equality.
 */
package kd.fi.bcm.spread.common.variant;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Objects;

/** A cell value that may be a number or any other value; numbers calculate as BigDecimal. */
public class Variant implements Comparable<Variant>, Serializable {

    private static final long serialVersionUID = 1L;
    public static final Variant zeroVariant = new Variant(BigDecimal.ZERO);
    /**
     * Fixed text that is not numeric, so it counts as zero in arithmetic and compares as text.
     */
    public static final Variant encryptVariant = new Variant("******");

    private final Object value;

    public Variant(Object value) {
        // Unwrapping keeps Variants from nesting: new Variant(new Variant(5)) holds 5.
        this.value = value instanceof Variant ? ((Variant) value).value : value;
    }

    public static Variant getTenPow(int unit) {
        // 10 to the power unit: 3 gives 1E+3 (1000), and -2 gives 0.01.
        return new Variant(BigDecimal.ONE.scaleByPowerOfTen(unit));
    }

    public Object getValue() {
        return value;
    }

    public boolean isNull() {
        return value == null;
    }

    public boolean isEmpty() {
        return value == null || value.toString().isEmpty();
    }

    public boolean isNumeric() {
        return isNumber();
    }

    public boolean isNumber() {
        if (value instanceof Number) {
            return true;
        }
        if (value instanceof String) {
            try {
                // Trimmed text such as " 12 " or "1e3" is numeric; "12abc" is not.
                new BigDecimal(((String) value).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    public BigDecimal toBigDecimal() {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            // valueOf goes through the double's shortest text, so 0.1 stays 0.1 and not its long
            // binary expansion.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            // Integer, Long and BigInteger keep their exact digits through toString.
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = value.toString().trim();
        // isNumber trims in the same way, so the text reaching new BigDecimal is one it already
        // accepted.
        return s.isEmpty() || !isNumber() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public Variant add(Variant other) {
        return new Variant(toBigDecimal().add(other.toBigDecimal()));
    }

    public Variant subtract(Variant other) {
        return new Variant(toBigDecimal().subtract(other.toBigDecimal()));
    }

    public Variant multiply(Variant other) {
        return new Variant(toBigDecimal().multiply(other.toBigDecimal()));
    }

    public Variant divide(Variant other) {
        // DECIMAL128 limits the result to 34 significant digits, so 1/3 does not fail as an
        // endless decimal, and stripping gives 10/4 = 2.5. A zero, null or non-numeric divisor
        // becomes zero, and BigDecimal throws ArithmeticException.
        return new Variant(toBigDecimal().divide(other.toBigDecimal(), MathContext.DECIMAL128).stripTrailingZeros());
    }

    @Override
    public int compareTo(Variant o) {
        // Number against number, with null as zero, compares by value. Any other pair compares as
        // text: 10 against "abc" compares "10" with "abc".
        if (isNumber() || value == null) {
            if (o.isNumber() || o.value == null) {
                return toBigDecimal().compareTo(o.toBigDecimal());
            }
        }
        return String.valueOf(value).compareTo(String.valueOf(o.value));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Variant)) {
            return false;
        }
        Variant o = (Variant) obj;
        if ((isNumber() || value == null) && (o.isNumber() || o.value == null)) {
            // compareTo ignores scale, so 1.0 equals 1.00 and null equals 0. Empty text is not
            // numeric, so "" does not equal null.
            return toBigDecimal().compareTo(o.toBigDecimal()) == 0;
        }
        return Objects.equals(value, o.value);
    }

    @Override
    public int hashCode() {
        // Stripping zeros gives 1.0 and 1.00 the same hash, which keeps hashCode in line with
        // equals for numbers.
        return isNumber() ? toBigDecimal().stripTrailingZeros().hashCode() : Objects.hashCode(value);
    }

    @Override
    public String toString() {
        // toPlainString prints 1E+3 as "1000"; null prints as "".
        return value == null ? "" : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }
}
