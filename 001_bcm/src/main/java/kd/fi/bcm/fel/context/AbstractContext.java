package kd.fi.bcm.fel.context;

/** A context that answers each variable from {@link #get}, which a subclass supplies. */
public abstract class AbstractContext implements FelContext {

    @Override
    public abstract Object get(String name);
}
