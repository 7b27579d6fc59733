/*
 * Names the X function; everything else is inherited from Formula.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The X function.
 */
public class XFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "X";
    }
}
