/*
 * Names the spreadsheet function SUMIF and reports it as Excel-supported by returning true from
 * isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

/**
 * The spreadsheet function SUMIF.
 */
public class SumIfFormula extends NormalFormula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "SUMIF";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
