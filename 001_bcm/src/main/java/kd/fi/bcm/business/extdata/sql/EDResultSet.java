/*
 * Cursor-based result set over extended-data rows. populate first registers the columns, dimension
 * selects before extension selects, and then fills an EDRow array through ExtDataQueryService. The
 * cursor is 1-based: 0 is before the first row and numRows+1 is after the last. Typed getters
 * check the cursor, then delegate to the current row. populate must run before any read.
 */
package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.function.Consumer;

import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.sql.exception.EDQueryException;

/**
 * 查询结果集，通过ExtDataQueryService 进行填充
 */
public class EDResultSet implements IEDResultSet {
    
    /**
     * 0 means before the first row; row n sits at position n.
     */
    private int cursorPos = 0;
    private int numRows = 0;
    private EDRow[] rows;
    private EDResultSetMetaData metaData;
    
    @Override
    public boolean next() {
        // Positions past numRows+1 are rejected; at numRows+1 internalNext leaves the cursor where
        // it is and returns false, so further next calls after the end keep returning false.
        if (this.cursorPos >= 0 && this.cursorPos <= numRows + 1) {
            return this.internalNext();
        } else {
            throw new EDQueryException("Invalid Cursor position");
        }
    }
    
    private boolean internalNext() {
        boolean flag = false;
        // With numRows 2 the calls go 0→1 true, 1→2 true, 2→3 false.
        if (this.cursorPos < numRows) {
            ++this.cursorPos;
            flag = true;
        } else if (this.cursorPos == numRows) {
            ++this.cursorPos;
            flag = false;
        }
        return flag;
    }

    @Override
    public void beforeFirst() {
        this.cursorPos = 0;
    }
    
    @Override
    public int getFetchSize() {
        // Counts the populated array, or 0 once close has released it.
        return rows == null ? 0 : rows.length;
    }
    

    /**
     * Throws an exception if the cursor is not on a valid row.
     */
    protected void checkCursor() {
        if (isAfterLast() || isBeforeFirst()) {
            throw new EDQueryException("Invalid cursor position");
        }
    }


    private boolean isAfterLast() {
        return cursorPos == numRows + 1 && numRows > 0;
    }
    

    private boolean isBeforeFirst() {
        return cursorPos == 0 && numRows > 0;
    }

    @Override
    public String getString(String colName) {
        checkCursor();
        return getRow().getString(colName);
    }

    @Override
    public Date getDate(String colName) {
        checkCursor();
        return getRow().getDate(colName);
    }

    @Override
    public BigDecimal getBigDecimal(String colName) {
        checkCursor();
        return getRow().getBigDecimal(colName);
    }

    @Override
    public Object getOriginalValue(String colName) {
        checkCursor();
        return getRow().getOriginalValue(colName);
    }

    @Override
    public EDRow getRow() {
        // Callers must have advanced with next first, since cursorPos-1 is the array index.
        return rows[cursorPos - 1];
    }
    

    @Override
    public void close() {
        rows = null;
    }

    @Override
    public EDResultSetMetaData getMetaData() {
        return metaData;
    }

    @Override
    public boolean isEmpty() {
        return rows == null || rows.length == 0;
    }

    @Override
    public void populate(EdQueryComInfo edQueryComInfo) {
        setMetaData(edQueryComInfo);
        ExtDataQueryService extDataQueryService = new ExtDataQueryService();
        
        // 填充数据
        rows = extDataQueryService.populate(metaData, edQueryComInfo);
        numRows = rows.length;
    }

    public void iteratorRows(Consumer<EDRow> consumer) {
        this.beforeFirst();
        while (this.next()) {
            consumer.accept(this.getRow());
        }
        // Leaves the cursor before the first row, so any position a caller held earlier is not
        // kept.
        this.beforeFirst();
    }
    
    /**
     * 初始化表列
     */
    private void setMetaData(EdQueryComInfo edQueryComInfo) {
        metaData = new EDResultSetMetaData();
        String[] dimselects = edQueryComInfo.getDimselects();
        String[] extselects = edQueryComInfo.getExtselects();
        
        // 维度属性先列
        Arrays.stream(dimselects).forEach(colName -> metaData.addColumnMeta(colName));
        
        // 扩展属性后列
        Arrays.stream(extselects).forEach(colName -> metaData.addColumnMeta(colName));
    }

    
}
