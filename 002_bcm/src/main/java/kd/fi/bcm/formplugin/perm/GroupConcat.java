/*
 * A custom aggregate that starts each group with an insertion-ordered set, adds values to it, and
 * merges partial sets. At the end it joins the set with the separator.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

/** Joins the distinct non-empty values of a group with a separator, in the order met. */
public class GroupConcat extends CustomAggFunction<Set<String>> {
    private static final long serialVersionUID = 1L;
    private final String separator;

    public GroupConcat(String separator) {
        super("groupconcat", DataType.StringType);
        this.separator = separator;
    }

    @Override
    public Set<String> newAggValue() {
        return new LinkedHashSet<>();
    }

    @Override
    public Set<String> addValue(Set<String> aggValue, Object value) {
        // Null and empty values are skipped, and the set drops repeats. With ",", the values a, b,
        // a give "a,b".
        if (value != null && !value.toString().isEmpty()) {
            aggValue.add(value.toString());
        }
        return aggValue;
    }

    @Override
    public Set<String> combineAggValue(Set<String> aggValue1, Set<String> aggValue2) {
        // Mutates and returns the first set; values only in the second set follow in their order.
        aggValue1.addAll(aggValue2);
        return aggValue1;
    }

    @Override
    public Object getResult(Set<String> aggValue) {
        // A group with no kept values yields an empty string.
        return String.join(separator, aggValue);
    }
}
