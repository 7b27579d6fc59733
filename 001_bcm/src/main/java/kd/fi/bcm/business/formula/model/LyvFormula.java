/*
 * Names the Lyv function; everything else is inherited from Formula.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The Lyv function.
 */
public class LyvFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "Lyv";
    }
}
