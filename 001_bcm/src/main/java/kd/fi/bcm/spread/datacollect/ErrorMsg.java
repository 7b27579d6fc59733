package kd.fi.bcm.spread.datacollect;

/** A formula of a sheet that failed to calculate: the cell, the formula, the error and the cell's id. */
public class ErrorMsg {

    private final String dims;
    private final String formula;
    private final String error;
    private final int cellid;

    public ErrorMsg(String dims, String formula, String error, int cellid) {
        this.dims = dims;
        this.formula = formula;
        this.error = error;
        this.cellid = cellid;
    }

    public String getDims() {
        return dims;
    }

    public String getFormula() {
        return formula;
    }

    public String getError() {
        return error;
    }

    public int getCellid() {
        return cellid;
    }
}
