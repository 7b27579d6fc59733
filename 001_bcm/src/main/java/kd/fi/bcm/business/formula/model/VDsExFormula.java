/*
 * Names the V_DS_EX function; everything else is inherited from Formula.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The V_DS_EX function.
 */
public class VDsExFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "V_DS_EX";
    }
}
