package kd.fi.bcm.business.formula.calculate;

/**
 * Values from outside the calculation, such as the cells of the sheet being calculated.
 */
public interface IExternalDataProvider {

    Object get(String key);

    boolean containsKey(String key);
}
