/*
 * Names the spreadsheet function CELLREF and reports it as Excel-supported by returning true from
 * isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

/**
 * The spreadsheet function CELLREF.
 */
public class ReferenceFormula extends NormalFormula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "CELLREF";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
