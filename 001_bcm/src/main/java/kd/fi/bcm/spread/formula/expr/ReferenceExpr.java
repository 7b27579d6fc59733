/*
 * Single cell reference node with a zero-based row and column, a relative flag for each axis and
 * an optional sheet prefix; it has no children. AreaExpr reads its row, col and flags to build a
 * range.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.function.Function;

import kd.fi.bcm.common.util.ExcelUtils;

/** A cell reference such as B3 or $B$3; row and col count from 0, "rel" means without $. */
public class ReferenceExpr extends Expression {

    /**
     * Public, so AreaExpr's constructor reads these directly as well as through the getters.
     */
    public int row;
    public int col;
    private boolean rowRel = true;
    private boolean colRel = true;
    private String sheetName;

    /**
     * Leaves row and col at 0 and both flags true, so no $ signs are written.
     */
    public ReferenceExpr() {
    }

    public ReferenceExpr(int row, int col, boolean rowRel, boolean colRel) {
        this.row = row;
        this.col = col;
        this.rowRel = rowRel;
        this.colRel = colRel;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public boolean isRowRel() {
        return rowRel;
    }

    public void setRowRel(boolean rowRel) {
        this.rowRel = rowRel;
    }

    public boolean isColRel() {
        return colRel;
    }

    public void setColRel(boolean colRel) {
        this.colRel = colRel;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    protected void outputSelf(StringBuffer sb, Function<Expression, String> custom) {
        if (sheetName != null) {
            sb.append(sheetName).append('!');
        }
        // The row is written one higher: row 4 with rowRel false becomes $5, placed after the
        // column text.
        sb.append(colRel ? "" : "$").append(ExcelUtils.int2pos(col)).append(rowRel ? "" : "$").append(row + 1);
    }
}
