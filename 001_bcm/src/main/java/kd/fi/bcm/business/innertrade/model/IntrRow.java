package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A row of an inner-trade table: its stored id (0 for a row not stored yet), whether it is a difference
 * row, and its values by field number.
 */
public class IntrRow implements Serializable {

    private static final long serialVersionUID = 1L;
    private final long id;
    private boolean diffRow;
    private final Map<String, Object> data;

    public IntrRow(long id, boolean diffRow, Map<String, Object> data) {
        this.id = id;
        this.diffRow = diffRow;
        this.data = data;
    }

    public IntrRow(Map<String, Object> data) {
        this(0L, false, data);
    }

    public long getId() {
        return id;
    }

    public boolean isDiffRow() {
        return diffRow;
    }

    public void setDiffRow(boolean diffRow) {
        this.diffRow = diffRow;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
