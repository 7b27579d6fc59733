/*
 * Holds one result row as a list of values filled by appends, so each value's position is the
 * order in which addColumnValue and addValue are called, and that order must match the columns of
 * the metadata. Member numbers are stored as MemberMeta objects looked up in a dictionary map that
 * the constructor receives, so equal members share one instance. The getters turn those objects
 * back into text, and name lookups go through the metadata's column index.
 */
package kd.fi.bcm.business.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.sql.util.TypeConversionUtils;

/**
 * One row of a multidimensional result set: member numbers of the selected dimensions, then the measures.
 */
public class Row {

    private final MDResultSetMetaData metaData;
    /**
     * Each key maps to itself. putIfAbsent keeps the first instance stored for each equal key, so
     * later equal members reuse that instance.
     */
    private final Map<MDResultSet.MemberMeta, MDResultSet.MemberMeta> memberDic;
    private final List<Object> values;

    public Row(MDResultSetMetaData metaData, Map<MDResultSet.MemberMeta, MDResultSet.MemberMeta> memberDic) {
        this.metaData = metaData;
        this.memberDic = memberDic;
        // The capacity is only a sizing hint. The list starts empty, and an index becomes valid
        // only after a value has been appended at that position.
        this.values = new ArrayList<>(metaData.getColumCount());
    }

    /** Adds a member number; equal numbers share one instance through the result set's dictionary. */
    public void addColumnValue(String member) {
        if (member == null) {
            values.add(null);
            return;
        }
        MDResultSet.MemberMeta meta = new MDResultSet.MemberMeta(member);
        // putIfAbsent returns null when meta is new and has just been stored. Otherwise it returns
        // the instance already held, which is used in place of meta.
        MDResultSet.MemberMeta shared = memberDic.putIfAbsent(meta, meta);
        values.add(shared == null ? meta : shared);
    }

    public void addValue(Object value) {
        values.add(value);
    }

    /** Puts another member in the column. */
    public void replaceColumnValue(int index, String member) {
        MDResultSet.MemberMeta meta = new MDResultSet.MemberMeta(member);
        MDResultSet.MemberMeta shared = memberDic.putIfAbsent(meta, meta);
        // The index must already be filled, or set throws. Unlike addColumnValue, a null member is
        // not stored as null here.
        values.set(index, shared == null ? meta : shared);
    }

    void setValue(int index, Object value) {
        values.set(index, value);
    }

    public MDResultSetMetaData getMetaData() {
        return metaData;
    }

    public int getColIndex(String colName) {
        return metaData.getColIndex(colName);
    }

    public Object getValue(int index) {
        // An index outside the filled values, such as a negative one, yields null instead of an
        // exception.
        if (index < 0 || index >= values.size()) {
            return null;
        }
        Object v = values.get(index);
        // Member columns come back as their text. Other values come back as stored.
        return v instanceof MDResultSet.MemberMeta ? v.toString() : v;
    }

    public Object getValue(Integer index) {
        // Unboxing a null Integer throws NullPointerException.
        return getValue(index.intValue());
    }

    public Object getOriginalValue(String colName) {
        // This still goes through getValue, so member columns are returned as text and not as
        // MemberMeta.
        return getValue(metaData.getColIndex(colName));
    }

    public String getString(String colName) {
        return TypeConversionUtils.objToString(getOriginalValue(colName));
    }

    public BigDecimal getBigDecimal(String colName) {
        return TypeConversionUtils.objToBigDecimal(getOriginalValue(colName));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
