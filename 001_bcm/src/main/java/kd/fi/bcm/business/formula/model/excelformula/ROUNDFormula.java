/*
 * Names the spreadsheet function ROUND and reports it as Excel-supported by returning true from
 * isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

/**
 * The spreadsheet function ROUND.
 */
public class ROUNDFormula extends NormalFormula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "ROUND";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
