/*
 * Models CURRYEAR; getName returns that fixed name regardless of the name set when parsing.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The CURRYEAR function.
 */
public class CURRYEARFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "CURRYEAR";
    }
}
