/*
 * Names the spreadsheet function MID and reports it as Excel-supported by returning true from
 * isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

/**
 * The spreadsheet function MID.
 */
public class MIDFormula extends NormalFormula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "MID";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
