package kd.fi.bcm.business.formula.model;

/**
 * The Esp function (share of equity); its key is the function as written.
 */
public class EspFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "Esp";
    }

    public String getKey() {
        return toString();
    }
}
