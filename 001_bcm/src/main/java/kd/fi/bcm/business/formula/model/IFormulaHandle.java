package kd.fi.bcm.business.formula.model;

/**
 * Adjusts a function before it is calculated (fills default parameters, maps members, ...).
 */
public interface IFormulaHandle {

    void handle(IFormula f);
}
