package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.ExcelUtils;

/** The cells selected in a spread: a rectangle by first and last row and column, and the client's selections. */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startRow;
    private final int startCol;
    private final int endRow;
    private final int endCol;
    private List<Map<String, Integer>> selections;

    public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
    }

    public void setSelections(List<Map<String, Integer>> selections) {
        this.selections = selections;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getEndCol() {
        return endCol;
    }

    public List<Map<String, Integer>> getSelections() {
        return selections;
    }

    /** The first selected cell, e.g. "B2". */
    public String getStartPosition() {
        return ExcelUtils.xy2Pos(startCol, startRow);
    }

    /** The selected rectangle as a range, e.g. "B2:D5". */
    public String getRect() {
        return ExcelUtils.xy2Pos(startCol, startRow) + ":" + ExcelUtils.xy2Pos(endCol, endRow);
    }

    /** The selection as a range, as {@link #getRect()}. */
    public String getRangePosition() {
        return getRect();
    }
}
