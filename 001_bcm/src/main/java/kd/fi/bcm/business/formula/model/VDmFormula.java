package kd.fi.bcm.business.formula.model;

/**
 * The V_DM function: a value of another model, given by its show number and dimension.member parameters.
 */
public class VDmFormula extends VFormula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "V_DM";
    }
}
