/*
 * Holds one result row as a list of values in column order, plus a long primary key; typed getters
 * resolve a column name to its index through the shared metadata and convert the raw value with
 * TypeConversionUtils.
 */
package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.fi.bcm.business.sql.util.TypeConversionUtils;

/**
 * 单行数据
 */
public class EDRow {
    
    private long pkId;
    private List<Object> values;
    private EDResultSetMetaData metaData;


    public EDRow(EDResultSetMetaData metaData) {
        this.metaData = metaData;
        this.values = new ArrayList<>(metaData.getColumCount());
    }
    
    /**
     * Values must be appended in the same order as the metadata columns, because reads are by
     * position.
     */
    public boolean addValue(Object val) {
        return values.add(val);
    }


    public String getString(String colName) {
        Object obj = getValue(metaData.getColIndex(colName));
        return TypeConversionUtils.objToString(obj);
    }


    public Date getDate(String colName) {
        Object obj = getValue(metaData.getColIndex(colName));
        return TypeConversionUtils.objToDate(obj);
    }


    public BigDecimal getBigDecimal(String colName) {
        Object obj = getValue(metaData.getColIndex(colName));
        return TypeConversionUtils.objToBigDecimal(obj);
    }


    public Object getOriginalValue(String colName) {
        return getValue(metaData.getColIndex(colName));
    }

    public Object getValue(int index) {
        // A negative index yields null instead of an exception.
        if (index < 0) {
            return null;
        }
        return values.get(index);
    }


    public long getPkId() {
        return pkId;
    }


    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public List<Object> getValues() {
        return values;
    }
    
}
