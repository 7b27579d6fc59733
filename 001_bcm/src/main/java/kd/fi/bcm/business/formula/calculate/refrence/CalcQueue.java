package kd.fi.bcm.business.formula.calculate.refrence;

import java.util.ArrayList;
import java.util.List;

/**
 * The values a function produced one after another; its value is the last one.
 */
public class CalcQueue {

    private final List<Object> values = new ArrayList<>();

    public void add(Object value) {
        values.add(value);
    }

    public Object getValue() {
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
