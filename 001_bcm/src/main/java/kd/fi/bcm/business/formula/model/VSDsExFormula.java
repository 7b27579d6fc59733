/*
 * Names the VS_DS_EX function; everything else is inherited from Formula.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The VS_DS_EX function.
 */
public class VSDsExFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "VS_DS_EX";
    }
}
