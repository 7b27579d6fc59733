/*
 * Names the spreadsheet function IFERROR and reports it as Excel-supported by returning true from
 * isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

/**
 * The spreadsheet function IFERROR.
 */
public class IFERRORFormula extends NormalFormula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "IFERROR";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
