/*
 * Models CURRPERIOD; getName returns that fixed name regardless of the name set when parsing.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The CURRPERIOD function.
 */
public class CURRPERIODFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "CURRPERIOD";
    }
}
