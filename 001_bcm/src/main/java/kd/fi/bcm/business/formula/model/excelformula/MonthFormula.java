/*
 * Names the spreadsheet function MONTH and reports it as Excel-supported by returning true from
 * isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

/**
 * The spreadsheet function MONTH.
 */
public class MonthFormula extends NormalFormula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "MONTH";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
