// Stand-in for the platform's Algo: makes DataSets from inputs; see HOST.md "Data".
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public final class Algo {
    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public String getKey() {
        return key;
    }

    /** One input's rows are read when the data set is read, as the platform reads its input lazily. */
    public DataSet createDataSet(Input... inputs) {
        if (inputs.length == 1) {
            return new DataSet(inputs[0].getRowMeta(), inputs[0].getRows());
        }
        List<Object[]> rows = new ArrayList<>();
        for (Input in : inputs) {
            rows.addAll(in.getRows());
        }
        return new DataSet(inputs[0].getRowMeta(), rows);
    }
}
