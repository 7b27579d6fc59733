/*
 * Gathers the rows computed for the formula mapped rows in arrival order and serves them for
 * iteration as generic rows; getSize tells how many were added.
 */
package kd.fi.bcm.business.integrationnew.provider.formula;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * The calculated values of the formula rows of a run.
 */
public class FormulaDataSet implements IDataSet<IRow> {

    private final List<IRow> rows = new ArrayList<>(64);

    public void addRow(FormulaRow row) {
        rows.add(row);
    }

    @Override
    public Iterator<IRow> iterator() {
        return rows.iterator();
    }

    public int getSize() {
        return rows.size();
    }
}
