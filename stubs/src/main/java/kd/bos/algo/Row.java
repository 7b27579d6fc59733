// Stand-in for the platform's algo Row: one row of a DataSet, read by field name or position; see HOST.md "Data".
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.Values;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public Object[] values() {
        return values;
    }

    public int size() {
        return values.length;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(String field) {
        return Values.toStr(get(field));
    }

    public String getString(int index) {
        return Values.toStr(get(index));
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : Values.toLong(v);
    }

    public Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : Values.toLong(v);
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : Values.toInt(v);
    }

    public Integer getInteger(int index) {
        Object v = get(index);
        return v == null ? null : Values.toInt(v);
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(get(field));
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toDecimal(get(index));
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : Values.toBool(v);
    }

    public Boolean getBoolean(int index) {
        Object v = get(index);
        return v == null ? null : Values.toBool(v);
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    public Date getDate(int index) {
        return Values.toDate(get(index));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
