/*
 * Holds one set of extended data for the Excel side: the result set's metadata and its rows,
 * stored and returned through plain accessors with no checks.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;

/**
 * 扩展数据：元数据及行
 */
public class ExtendInfoModel {
    private EDResultSetMetaData metaData;
    /**
     * Held as given, so the getter returns the same list the setter received.
     */
    private List<EDRow> rows;

    public EDResultSetMetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(EDResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    public List<EDRow> getRows() {
        return rows;
    }

    public void setRows(List<EDRow> rows) {
        this.rows = rows;
    }
}
