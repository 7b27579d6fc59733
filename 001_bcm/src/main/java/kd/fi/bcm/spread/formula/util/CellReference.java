/*
 * Immutable cell address with a zero-based row and column. The text constructor strips every $
 * before ExcelUtils reads the row and column, so absolute and relative forms give equal results.
 * toString rebuilds the text without $.
 */
package kd.fi.bcm.spread.formula.util;

import kd.fi.bcm.common.util.ExcelUtils;

/** One cell address; row and col count from 0. */
public class CellReference {

    private final int row;
    private final int col;

    public CellReference(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public CellReference(String pos) {
        this(ExcelUtils.pos2Y(pos.replace("$", "")), ExcelUtils.pos2X(pos.replace("$", "")));
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    @Override
    public String toString() {
        return ExcelUtils.xy2Pos(col, row);
    }
}
