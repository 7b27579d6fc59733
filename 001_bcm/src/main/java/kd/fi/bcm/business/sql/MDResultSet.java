/*
 * Holds result rows in memory in insertion order and walks them with a cursor that starts at -1.
 * Rows come from addRow or from merging other sets. The first dimCount values of each row are
 * member numbers and the rest are measures, with column names and positions taken from the
 * metadata. merger appends rows mapped by column name, while mergerReduce matches rows on their
 * members and overlays measures. mergerReduce and asMap both key rows by their members joined with
 * "|".
 */
package kd.fi.bcm.business.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows an OLAP query returned: member numbers of the selected dimensions, then the measures.
 * The cursor starts before the first row.
 */
public class MDResultSet implements IMDResultSet {

    /** A member number held once per result set. */
    public static class MemberMeta {
        private final String number;

        public MemberMeta(String number) {
            this.number = number;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof MemberMeta && number.equals(((MemberMeta) o).number);
        }

        @Override
        public int hashCode() {
            return number.hashCode();
        }

        @Override
        public String toString() {
            return number;
        }
    }

    private final MDResultSetMetaData metaData;
    /**
     * Passed to every Row this set creates, so all rows of one set share one dictionary.
     */
    private final Map<MemberMeta, MemberMeta> memberDic = new HashMap<>();
    private final List<Row> rows = new ArrayList<>();
    private final int dimCount;
    private int cursor = -1;

    public MDResultSet() {
        this(new MDResultSetMetaData(), 0);
    }

    public MDResultSet(MDResultSetMetaData metaData, int dimCount) {
        this.metaData = metaData;
        this.dimCount = dimCount;
    }

    /** Adds a row: the members of the dimension columns, then the measure values. */
    public Row addRow(String[] members, Object[] measures) {
        Row row = new Row(metaData, memberDic);
        for (String m : members) {
            row.addColumnValue(m);
        }
        for (Object v : measures) {
            row.addValue(v);
        }
        rows.add(row);
        return row;
    }

    @Override
    public boolean next() {
        // The cursor stops at rows.size(), so further calls to next after the end keep returning
        // false.
        if (cursor < rows.size()) {
            cursor++;
        }
        return cursor < rows.size();
    }

    @Override
    public void beforeFirst() {
        cursor = -1;
    }

    @Override
    public Row getRow() {
        // Valid only after a call to next that returned true; before the first next or past the
        // end, this throws.
        if (cursor < 0 || cursor >= rows.size()) {
            throw new IllegalStateException("Invalid cursor position");
        }
        return rows.get(cursor);
    }

    @Override
    public String getString(String colName) {
        return getRow().getString(colName);
    }

    @Override
    public BigDecimal getBigDecimal(String colName) {
        return getRow().getBigDecimal(colName);
    }

    @Override
    public Object getOriginalValue(String colName) {
        return getRow().getOriginalValue(colName);
    }

    @Override
    public int getFetchSize() {
        return rows.size();
    }

    public int getCount() {
        return rows.size();
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public MDResultSetMetaData getMetaData() {
        return metaData;
    }

    public List<Row> getRows() {
        return rows;
    }

    private Object[] read(Row row, MDResultSetMetaData from, int fromDims) {
        Object[] values = new Object[metaData.getColumCount()];
        for (int i = 0; i < values.length; i++) {
            // Values are taken by column name, so the source may order its columns differently:
            // each column of this set picks the value at its position in the source metadata.
            values[i] = row.getValue(from.getColIndex(metaData.getColName(i)));
        }
        return values;
    }

    /** Appends the other set's rows, taking their values by column name. */
    @Override
    public void merger(IMDResultSet other) {
        if (other == null || other.isEmpty()) {
            return;
        }
        // An empty set without columns takes over the other set's column names in their order, so
        // merging into a fresh MDResultSet copies the layout.
        if (rows.isEmpty() && metaData.getColumCount() == 0) {
            for (int i = 0; i < other.getMetaData().getColumCount(); i++) {
                metaData.addColumnMeta(other.getMetaData().getColName(i));
            }
        }
        // The other set's cursor is rewound before reading and again afterwards, leaving it ready
        // to be read from the start.
        other.beforeFirst();
        while (other.next()) {
            Object[] values = read(other.getRow(), other.getMetaData(), 0);
            Row row = new Row(metaData, memberDic);
            for (int i = 0; i < values.length; i++) {
                // With dimCount 0, the value's type decides: Strings become member columns and
                // anything else a measure. For example, ["E1", 12.5] gives one member, then one
                // measure.
                if (i < dimCount || (dimCount == 0 && values[i] instanceof String)) {
                    row.addColumnValue((String) values[i]);
                } else {
                    row.addValue(values[i]);
                }
            }
            rows.add(row);
        }
        other.beforeFirst();
    }

    /** Merges the other set's rows into this one: a row with the same members replaces the measures kept here. */
    public void mergerReduce(MDResultSet other) {
        if (other == null || other.isEmpty()) {
            return;
        }
        Map<String, Row> byKey = new LinkedHashMap<>();
        for (Row row : rows) {
            // When several rows here share a key, the later one wins the map entry, so only that
            // row receives the other set's measures.
            byKey.put(key(row), row);
        }
        for (Row o : other.rows) {
            Row mine = byKey.get(key(o));
            if (mine == null) {
                Object[] values = read(o, other.metaData, other.dimCount);
                Row row = new Row(metaData, memberDic);
                for (int i = 0; i < values.length; i++) {
                    if (i < dimCount) {
                        row.addColumnValue((String) values[i]);
                    } else {
                        row.addValue(values[i]);
                    }
                }
                rows.add(row);
            } else {
                for (int i = dimCount; i < metaData.getColumCount(); i++) {
                    Object v = o.getValue(other.metaData.getColIndex(metaData.getColName(i)));
                    // A null measure in the other row keeps the existing value. For example, 10
                    // here with null there stays 10, while 10 here with 12 there becomes 12.
                    if (v != null) {
                        mine.setValue(i, v);
                    }
                }
            }
        }
    }

    private String key(Row row) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dimCount; i++) {
            if (i > 0) {
                sb.append('|');
            }
            // The first dimCount members are joined with '|', so E1 and CNY give "E1|CNY"; with
            // dimCount 0, every row gets the same empty key.
            sb.append(row.getValue(i));
        }
        return sb.toString();
    }

    /** Members of every row joined by "|" -> the row's first measure. */
    public Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Row row : rows) {
            // Takes the value at position dimCount, the first measure; when rows share a key, only
            // the last one's value is kept.
            map.put(key(row), row.getValue(dimCount));
        }
        return map;
    }
}
