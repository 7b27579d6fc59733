package kd.fi.bcm.common.util;

/** A rectangle of cells: first row and column, row count and column count. */
public class CellColorRange {
    private final int r;
    private final int c;
    private int rc;
    private final int cc;

    public CellColorRange(int r, int c, int rc, int cc) {
        this.r = r;
        this.c = c;
        this.rc = rc;
        this.cc = cc;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public int getRc() {
        return rc;
    }

    public int getCc() {
        return cc;
    }

    void addRow() {
        rc++;
    }
}
