// Stand-in for the platform's algo Input: a source of rows for Algo.createDataSet; see HOST.md "Data".
package kd.bos.algo;

import java.util.List;

public interface Input {
    RowMeta getRowMeta();

    List<Object[]> getRows();
}
