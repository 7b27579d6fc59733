/*
 * Collects StdMdRow objects in insertion order and exposes them as an IRow dataset. iterator
 * returns the list's own iterator, and getSize reports its count.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

public class StdMdDataSet implements IDataSet<IRow> {
    private List<IRow> rows;

    public StdMdDataSet() {
        rows = new ArrayList<>();
    }

    public void addRow(StdMdRow row) {
        rows.add(row);
    }


    @Override
    public Iterator<IRow> iterator() {
        return rows.iterator();
    }

    public int getSize() {
        return rows == null ? 0 : rows.size();
    }
}
