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

    public DataSet createDataSet(Input... inputs) {
        List<Object[]> rows = new ArrayList<>();
        for (Input in : inputs) {
            rows.addAll(in.getRows());
        }
        return new DataSet(inputs[0].getRowMeta(), rows);
    }
}
