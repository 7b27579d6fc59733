package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

public class CartesianUtil {

    /** Adds to result every combination taking one value of each list from index on, after current. */
    public static void descartes(List<List<String>> lists, List<List<String>> result, int index, List<String> current) {
        if (index >= lists.size()) {
            if (!lists.isEmpty()) {
                result.add(new ArrayList<>(current));
            }
            return;
        }
        for (String value : lists.get(index)) {
            current.add(value);
            descartes(lists, result, index + 1, current);
            current.remove(current.size() - 1);
        }
    }
}
