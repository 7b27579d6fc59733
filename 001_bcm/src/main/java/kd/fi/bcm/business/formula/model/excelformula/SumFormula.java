/*
 * Names the spreadsheet function SUM and reports it as Excel-supported by returning true from
 * isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

/**
 * The spreadsheet function SUM.
 */
public class SumFormula extends NormalFormula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "SUM";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
