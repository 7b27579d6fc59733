package kd.fi.bcm.business.integrationnew.provider;

/**
 * Loads the source data of an integration run.
 */
public interface IDataProvider<T> {

    T loadData();
}
