package kd.fi.bcm.business.integrationnew.model.dataset;

/**
 * Source data rows of an integration run.
 */
public interface IDataSet<T> extends Iterable<T> {
}
