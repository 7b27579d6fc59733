package kd.fi.bcm.formplugin.batch;

import java.util.Set;

/** Queries once for a key all the values gathered for it. */
@FunctionalInterface
public interface IQuery<K, V, R> {
    R query(K key, Set<V> values);
}
