/*
 * Names the spreadsheet function AreaRef and reports it as Excel-supported by returning true from
 * isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

/**
 * The spreadsheet function AreaRef.
 */
public class AreaRefFormula extends NormalFormula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "AreaRef";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
