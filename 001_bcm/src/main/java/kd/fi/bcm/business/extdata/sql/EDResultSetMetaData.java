package kd.fi.bcm.business.extdata.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The columns of an extended-data result set, in the order they were added.
 */
public class EDResultSetMetaData {

    private final List<EDColumn> columns = new ArrayList<>();
    private final Map<String, Integer> indexes = new HashMap<>();

    public void addColumnMeta(String colName) {
        if (!indexes.containsKey(colName)) {
            indexes.put(colName, columns.size());
            columns.add(new EDColumn(colName, columns.size()));
        }
    }

    /** The index of the named column, -1 when there is none. */
    public int getColIndex(String colName) {
        Integer index = indexes.get(colName);
        return index == null ? -1 : index;
    }

    public List<EDColumn> getColMetaDatas() {
        return columns;
    }

    public int getColumCount() {
        return columns.size();
    }
}
