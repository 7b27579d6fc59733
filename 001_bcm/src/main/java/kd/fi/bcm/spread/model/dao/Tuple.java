/*
 * A serializable pair with public, mutable fields k and v. Equality and hash come from both parts,
 * so two tuples holding equal keys and values match in sets and maps.
 */
package kd.fi.bcm.spread.model.dao;

import java.io.Serializable;
import java.util.Objects;

/** A key and a value. */
public class Tuple<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;
    public K k;
    public V v;

    public Tuple(K k, V v) {
        this.k = k;
        this.v = v;
    }

    public static <K, V> Tuple<K, V> create(K k, V v) {
        return new Tuple<>(k, v);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tuple)) {
            return false;
        }
        // Type arguments are erased, so only the two values are compared; a null part matches only
        // null.
        Tuple<?, ?> t = (Tuple<?, ?>) o;
        return Objects.equals(k, t.k) && Objects.equals(v, t.v);
    }

    @Override
    public int hashCode() {
        return Objects.hash(k, v);
    }

    @Override
    public String toString() {
        return k + "=" + v;
    }
}
