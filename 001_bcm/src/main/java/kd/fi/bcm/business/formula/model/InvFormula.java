/*
 * Names the Inv function; everything else is inherited from Formula.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The Inv function.
 */
public class InvFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "Inv";
    }
}
