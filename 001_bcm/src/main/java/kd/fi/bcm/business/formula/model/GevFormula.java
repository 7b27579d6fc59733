/*
 * Names the Gev function; everything else is inherited from Formula.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The Gev function.
 */
public class GevFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "Gev";
    }
}
