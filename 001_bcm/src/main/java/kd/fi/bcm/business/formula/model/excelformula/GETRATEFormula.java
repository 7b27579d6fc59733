/*
 * Names the GETRATE function; unlike most of its siblings here, it does not override
 * isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

/**
 * The spreadsheet function GETRATE.
 */
public class GETRATEFormula extends NormalFormula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "GETRATE";
    }
}
