/*
 * Models AND with the fixed name "AND", and reports isExcelSupport true where Formula reports
 * false.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The AND function.
 */
public class ANDFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "AND";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
