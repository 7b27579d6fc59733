package kd.fi.bcm.business.integrationnew.model.dataset;

/**
 * A row of source data: values by mapped key.
 */
public interface IRow {

    <T> T get(String mappedKey);
}
