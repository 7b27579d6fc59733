/*
 * Names the spreadsheet function ABS and reports it as Excel-supported by returning true from
 * isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

/**
 * The spreadsheet function ABS.
 */
public class ABSFormula extends NormalFormula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "ABS";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
