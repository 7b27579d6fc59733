/*
 * Names the spreadsheet function YEAR and reports it as Excel-supported by returning true from
 * isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

/**
 * The spreadsheet function YEAR.
 */
public class YearFormula extends NormalFormula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "YEAR";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
