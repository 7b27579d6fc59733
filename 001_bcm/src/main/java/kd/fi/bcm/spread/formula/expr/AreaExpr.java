/*
 * Holds a rectangular cell range as two corner positions with a relative flag per coordinate,
 * built from two parsed cell references, and writes it back as formula text. The corners are kept
 * as given, not sorted, and the sheet name comes from the start reference only, so the end
 * reference's sheet name is dropped.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.function.Function;

import kd.fi.bcm.common.util.ExcelUtils;

/** A range such as A1:C3; rows and columns count from 0. */
public class AreaExpr extends Expression {

    private int start_row;
    private int start_col;
    private int end_row;
    private int end_col;
    /**
     * Order is start row, start col, end row, end col; a false entry writes a $ before that part.
     */
    private boolean[] rel = {true, true, true, true};
    private String sheetName;

    public AreaExpr(ReferenceExpr start, ReferenceExpr end) {
        this.start_row = start.row;
        this.start_col = start.col;
        this.end_row = end.row;
        this.end_col = end.col;
        this.rel = new boolean[]{start.isRowRel(), start.isColRel(), end.isRowRel(), end.isColRel()};
        this.sheetName = start.getSheetName();
    }

    public int getStart_row() {
        return start_row;
    }

    public void setStart_row(int start_row) {
        this.start_row = start_row;
    }

    public int getStart_col() {
        return start_col;
    }

    public void setStart_col(int start_col) {
        this.start_col = start_col;
    }

    public int getEnd_row() {
        return end_row;
    }

    public void setEnd_row(int end_row) {
        this.end_row = end_row;
    }

    public int getEnd_col() {
        return end_col;
    }

    public void setEnd_col(int end_col) {
        this.end_col = end_col;
    }

    @Override
    protected void outputSelf(StringBuffer sb, Function<Expression, String> custom) {
        if (sheetName != null) {
            sb.append(sheetName).append('!');
        }
        // The column part is written before the row part, and the row is written one higher, so
        // start_row 2 with rel[0] false gives $3.
        sb.append(rel[1] ? "" : "$").append(ExcelUtils.int2pos(start_col)).append(rel[0] ? "" : "$").append(start_row + 1);
        sb.append(':');
        sb.append(rel[3] ? "" : "$").append(ExcelUtils.int2pos(end_col)).append(rel[2] ? "" : "$").append(end_row + 1);
    }
}
