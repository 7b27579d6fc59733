/*
 * A mutable, serializable group of three values with public fields. Equality and hash code cover
 * all three values and accept nulls.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.Objects;

public class Tuple<A, B, C> implements Serializable {
    private static final long serialVersionUID = 1L;
    public A p1;
    public B p2;
    public C p3;

    public Tuple(A p1, B p2, C p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    public static <A, B, C> Tuple<A, B, C> create(A p1, B p2, C p3) {
        return new Tuple<>(p1, p2, p3);
    }

    public A getP1() {
        return p1;
    }

    public B getP2() {
        return p2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof check ignores type arguments, so two Tuples holding equal values are
        // equal whatever their declared types.
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?, ?> t = (Tuple<?, ?, ?>) o;
        return Objects.equals(p1, t.p1) && Objects.equals(p2, t.p2) && Objects.equals(p3, t.p3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2, p3);
    }

    @Override
    public String toString() {
        // Prints the three values in order, e.g. (a,1,null) when the third is unset.
        return "(" + p1 + "," + p2 + "," + p3 + ")";
    }
}
