/*
 * Names the P function; everything else is inherited from Formula.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The P function.
 */
public class PFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "P";
    }
}
