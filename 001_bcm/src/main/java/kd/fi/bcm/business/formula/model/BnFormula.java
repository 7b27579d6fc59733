/*
 * Models Bn; getName always returns "Bn", whatever case the expression used.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The Bn function.
 */
public class BnFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "Bn";
    }
}
