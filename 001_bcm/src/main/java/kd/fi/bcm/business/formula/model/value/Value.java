/*
 * Wraps a resolved value with a not-exist flag. The public constructor always makes an existing
 * value; only NOT_EXIST has the flag set.
 */
package kd.fi.bcm.business.formula.model.value;

/**
 * A resolved value; NOT_EXIST marks a name that resolves to nothing.
 */
public class Value implements IValue {

    /**
     * A shared singleton whose value is null: isNull, isNumber and isExcepton all return false for
     * it, so check isNotExist first.
     */
    public static final Value NOT_EXIST = new Value(null, true);

    private final Object value;
    private final boolean notExist;

    public Value(Object value) {
        this(value, false);
    }

    private Value(Object value, boolean notExist) {
        this.value = value;
        this.notExist = notExist;
    }

    @Override
    public Object ofValue() {
        return value;
    }

    @Override
    public boolean isNotExist() {
        return notExist;
    }

    @Override
    public boolean isNumber() {
        return value instanceof Number;
    }

    @Override
    public boolean isNull() {
        // Separates a real null result from NOT_EXIST, even though both hold a null value.
        return !notExist && value == null;
    }

    @Override
    public boolean isExcepton() {
        return value instanceof Exception;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
