package kd.fi.bcm.formplugin.report.model;

/**
 * A cell of a float area holding an intercompany member: its row and column, its line's offset in the area, the
 * float direction, the area's dynamic range ("start:end") and the member's number.
 */
public class FloatReportInternalCompanyInfo {

    private final int row;
    private final int col;
    private final int offset;
    private final int direct;
    private final String dynamicRange;
    private final String memberNumber;

    public FloatReportInternalCompanyInfo(int row, int col, int offset, int direct, String dynamicRange, String memberNumber) {
        this.row = row;
        this.col = col;
        this.offset = offset;
        this.direct = direct;
        this.dynamicRange = dynamicRange;
        this.memberNumber = memberNumber;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public int getOffset() {
        return offset;
    }

    public int getDirect() {
        return direct;
    }

    public String getDynamicRange() {
        return dynamicRange;
    }

    public String getMemberNumber() {
        return memberNumber;
    }
}
