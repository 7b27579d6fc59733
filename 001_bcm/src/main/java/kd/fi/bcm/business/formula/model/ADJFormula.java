/*
 * Models ADJ; getName always returns "ADJ", so a name set by the parser is ignored.
 */
package kd.fi.bcm.business.formula.model;

/**
 * The ADJ function.
 */
public class ADJFormula extends Formula {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "ADJ";
    }
}
