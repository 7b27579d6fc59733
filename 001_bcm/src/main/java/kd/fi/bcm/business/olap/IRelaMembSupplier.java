package kd.fi.bcm.business.olap;

/**
 * Gives the member data is actually kept under for a member a report shows, e.g. an organisation's
 * relation member under its parent, or the period a relative period stands for.
 */
@FunctionalInterface
public interface IRelaMembSupplier<K, V> {

    V access(K key);
}
