package kd.fi.bcm.business.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The columns of a multidimensional result set, in order.
 */
public class MDResultSetMetaData {

    private final List<MDColumn> columns = new ArrayList<>();
    private final Map<String, MDColumn> byName = new HashMap<>();

    public void addColumnMeta(String name) {
        if (!byName.containsKey(name)) {
            MDColumn column = new MDColumn(name, columns.size());
            columns.add(column);
            byName.put(name, column);
        }
    }

    public MDColumn getColumnMeta(String name) {
        return byName.get(name);
    }

    /** Position of the column, -1 when the result set has no such column. */
    public int getColIndex(String name) {
        MDColumn column = byName.get(name);
        return column == null ? -1 : column.getColIndex();
    }

    public String getColName(int index) {
        return columns.get(index).getName();
    }

    /** The columns, in order. */
    public List<MDColumn> getMetaDatas() {
        return columns;
    }

    public int getColumCount() {
        return columns.size();
    }
}
