package kd.fi.bcm.business.template.model;

import java.util.function.Supplier;

/**
 * Builds model objects of type T from stored rows S; each object gets its parent P from the supplier.
 */
public interface ILoader<S, T, P> {

    T loadDynaObject(S rows, Supplier<P> parentSupplier);
}
