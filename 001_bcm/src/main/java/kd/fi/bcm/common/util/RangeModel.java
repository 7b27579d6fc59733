/*
 * Holds a rectangular cell range as inclusive, zero-based column and row bounds. It is parsed from
 * text such as "B3:D5" or a single cell and turns back into that text.
 */
package kd.fi.bcm.common.util;

import java.io.Serializable;

/** A range "B3:D5" as its start and end column (x) and row (y), counted from 0. */
public class RangeModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private int x_start;
    private int y_start;
    private int x_end;
    private int y_end;

    public RangeModel(String range) {
        String[] parts = range.split(":");
        int[] s = ExcelUtils.pos2XY(parts[0]);
        // A single cell without a colon gives a one-cell range. min and max order the corners, so
        // "D5:B3" gives the same bounds as "B3:D5".
        int[] e = parts.length > 1 ? ExcelUtils.pos2XY(parts[1]) : s;
        this.x_start = Math.min(s[0], e[0]);
        this.y_start = Math.min(s[1], e[1]);
        this.x_end = Math.max(s[0], e[0]);
        this.y_end = Math.max(s[1], e[1]);
    }

    /**
     * Mind the argument order: both columns first, then both rows, and no ordering is checked.
     */
    public RangeModel(int x_start, int x_end, int y_start, int y_end) {
        this.x_start = x_start;
        this.y_start = y_start;
        this.x_end = x_end;
        this.y_end = y_end;
    }

    public int getX_start() {
        return x_start;
    }

    public int getY_start() {
        return y_start;
    }

    public int getX_end() {
        return x_end;
    }

    public int getY_end() {
        return y_end;
    }

    /**
     * The bounds are inclusive, so B3:D5 spans columns 1 to 3, giving 3 - 1 + 1 = 3 columns.
     */
    public Integer getColSize() {
        return x_end - x_start + 1;
    }

    public Integer getRowSize() {
        return y_end - y_start + 1;
    }

    @Override
    public String toString() {
        return ExcelUtils.xy2Pos(x_start, y_start) + ":" + ExcelUtils.xy2Pos(x_end, y_end);
    }
}
