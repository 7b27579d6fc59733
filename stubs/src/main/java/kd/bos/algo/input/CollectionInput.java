// Stand-in for the platform's CollectionInput: rows given as a collection of value arrays; see HOST.md "Data".
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CollectionInput implements Input {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    /** A list is read as it stands when the data set is read (rows added later are read too). */
    public CollectionInput(RowMeta rowMeta, Collection<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows instanceof List ? (List<Object[]>) rows : new ArrayList<>(rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public List<Object[]> getRows() {
        return rows;
    }
}
