package kd.fi.bcm.fel.context;

/** Where an expression's variables get their values. */
public interface FelContext {

    Object get(String name);
}
