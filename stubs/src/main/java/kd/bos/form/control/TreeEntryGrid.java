// Stand-in for the platform's TreeEntryGrid: an entry grid whose rows form a tree; keeps the expanded rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TreeEntryGrid extends EntryGrid {
    private final List<Integer> expandedRows = new ArrayList<>();

    public TreeEntryGrid() {
    }

    public void expandOne(int row) {
        if (!expandedRows.contains(row)) {
            expandedRows.add(row);
        }
        putClientState("expanded", expandedRows);
    }

    public void expandOne(int[] rows) {
        for (int row : rows) {
            expandOne(row);
        }
    }

    public void collapse(int row) {
        expandedRows.remove(Integer.valueOf(row));
        putClientState("expanded", expandedRows);
    }

    public void collapse(int[] rows) {
        for (int row : rows) {
            collapse(row);
        }
    }

    public void collapseOne(int[] rows) {
        collapse(rows);
    }

    /** The ids of the expanded rows. */
    public Object getExpandNodes() {
        DynamicObject[] rows = getEntryData().getDataEntitys();
        List<String> ids = new ArrayList<>();
        for (int row : expandedRows) {
            if (row < rows.length) {
                ids.add(String.valueOf(rows[row].getPkValue()));
            }
        }
        return ids;
    }

    public void focusCell(int row, String fieldKey) {
        selectRows(row);
        putClientState("focusCell", row + ":" + fieldKey);
    }

    /** Shows the children loaded for a row (the map holds its "rowkey"): the row is expanded. */
    public void loadChildrenData(Map<String, Object> row) {
        expandOne(((Number) row.get("rowkey")).intValue());
    }
}
