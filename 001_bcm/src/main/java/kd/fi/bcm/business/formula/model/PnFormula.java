package kd.fi.bcm.business.formula.model;

/**
 * The Pn function: the number of periods, filled back as a count.
 */
public class PnFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "Pn";
    }

    public void fillBack(Long value) {
        setValue(value);
    }
}
