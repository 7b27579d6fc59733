/*
 * Cursor-based access to a multidimensional query result, read by column name, with a merge of
 * another result into this one.
 */
package kd.fi.bcm.business.sql;

import java.math.BigDecimal;

/**
 * A multidimensional query result read with a cursor.
 */
public interface IMDResultSet {

    boolean next();

    void beforeFirst();

    Row getRow();

    String getString(String colName);

    BigDecimal getBigDecimal(String colName);

    Object getOriginalValue(String colName);

    int getFetchSize();

    boolean isEmpty();

    MDResultSetMetaData getMetaData();

    void merger(IMDResultSet other);
}
