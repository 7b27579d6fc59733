package kd.fi.bcm.formplugin.batch;

/** Turns one source item into the values of an entry row, in the order of the service's fields. */
@FunctionalInterface
public interface IValuesWrapper<T> {
    Object[] wrapped(T item);
}
