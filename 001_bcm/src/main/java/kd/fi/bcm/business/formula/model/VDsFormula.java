/*
 * Names the V_DS function; everything else is inherited from Formula.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The V_DS function.
 */
public class VDsFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "V_DS";
    }
}
