/*
 * Models Dvb; getName returns "Dvb" whatever the parsed spelling.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The Dvb function.
 */
public class DvbFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "Dvb";
    }
}
