package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A combine group: the mapped rows whose values are summed into the same target cells.
 */
public class MappedGroup implements Serializable, Iterable<MappedRow> {

    private static final long serialVersionUID = 1L;

    private final List<MappedRow> rows = new ArrayList<>(8);

    public void addMappedRow(MappedRow row) {
        rows.add(row);
    }

    @Override
    public Iterator<MappedRow> iterator() {
        return rows.iterator();
    }

    public int rowSize() {
        return rows.size();
    }

    public List<MappedRow> getRows() {
        return rows;
    }
}
