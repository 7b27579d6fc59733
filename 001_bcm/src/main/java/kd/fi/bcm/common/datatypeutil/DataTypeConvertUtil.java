/*
 * Maps each value of a collection through LongUtil.toLong into a new list of the same size and
 * iteration order.
 */
package kd.fi.bcm.common.datatypeutil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.fi.bcm.common.util.LongUtil;

public class DataTypeConvertUtil {

    /** The values as ids. */
    public static List<Long> convert(Collection<?> values) {
        List<Long> ids = new ArrayList<>(values.size());
        values.forEach(v -> ids.add(LongUtil.toLong(v)));
        return ids;
    }
}
