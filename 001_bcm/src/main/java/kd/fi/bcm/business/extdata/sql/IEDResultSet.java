/*
 * Declares a cursor over extended-data query rows: next advances, beforeFirst rewinds, the getters
 * read the current row by column name, and getMetaData lists the columns.
 */
package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A cursor over the rows of an extended-data query.
 */
public interface IEDResultSet {

    boolean next();

    void beforeFirst();

    int getFetchSize();

    String getString(String colName);

    Date getDate(String colName);

    BigDecimal getBigDecimal(String colName);

    Object getOriginalValue(String colName);

    EDRow getRow();

    void close();

    EDResultSetMetaData getMetaData();

    boolean isEmpty();

    void populate(EdQueryComInfo edQueryComInfo);
}
