/*
 * A mutable, serializable pair of two values, whose public fields can be read and written directly
 * or through getters. Equality and hash code use both values and accept nulls, so a pair works as
 * a map key as long as its fields are not changed while it is stored.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.Objects;

public class Pair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;
    public A p1;
    public B p2;

    public Pair() {
    }

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    /**
     * onePair and of do the same thing: each builds a new pair of the two values.
     */
    public static <A, B> Pair<A, B> onePair(A p1, B p2) {
        return new Pair<>(p1, p2);
    }

    public static <A, B> Pair<A, B> of(A p1, B p2) {
        return new Pair<>(p1, p2);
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
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }

    @Override
    public String toString() {
        return "(" + p1 + "," + p2 + ")";
    }
}
