package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

/**
 * Whether a source value falls in the range of a source mapping item.
 */
public interface IFilter<T> {

    boolean isMatched(MappedSourceItem item, T value, IIntegrateContext ctx);
}
