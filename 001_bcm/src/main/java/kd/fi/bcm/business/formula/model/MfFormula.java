/*
 * Names the Mf function; everything else is inherited from Formula.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The Mf function.
 */
public class MfFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "Mf";
    }
}
