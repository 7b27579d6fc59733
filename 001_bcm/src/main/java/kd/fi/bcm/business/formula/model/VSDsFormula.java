/*
 * Names the VS_DS function; everything else is inherited from Formula.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The VS_DS function.
 */
public class VSDsFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "VS_DS";
    }
}
