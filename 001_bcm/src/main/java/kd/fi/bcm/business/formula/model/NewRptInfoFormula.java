/*
 * Names the NEWRPTINFO function; everything else is inherited from Formula.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The NEWRPTINFO function.
 */
public class NewRptInfoFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "NEWRPTINFO";
    }
}
