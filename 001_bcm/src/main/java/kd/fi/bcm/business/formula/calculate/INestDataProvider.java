package kd.fi.bcm.business.formula.calculate;

/**
 * The values of the functions already calculated, by the variable each stands as.
 */
public interface INestDataProvider {

    Object get(String key);

    boolean containsKey(String key);

    Object getOriginal(String key);
}
