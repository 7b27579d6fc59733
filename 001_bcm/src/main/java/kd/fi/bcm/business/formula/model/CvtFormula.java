/*
 * Models CVT; getName returns "CVT" whatever the parsed spelling.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The CVT function.
 */
public class CvtFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "CVT";
    }
}
