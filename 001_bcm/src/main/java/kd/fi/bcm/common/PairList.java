/*
 * An ordered list of Pair entries. It can be built by chaining calls, e.g.
 * PairList.newWithParam(a, 1).addPair(b, 2), and then read by index or iterated in insertion
 * order.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PairList<A, B> implements Iterable<Pair<A, B>>, Serializable {
    private static final long serialVersionUID = 1L;
    private final List<Pair<A, B>> pairs = new ArrayList<>();

    public static <A, B> PairList<A, B> newWithParam(A p1, B p2) {
        return new PairList<A, B>().addPair(p1, p2);
    }

    public PairList<A, B> addPair(A p1, B p2) {
        pairs.add(Pair.onePair(p1, p2));
        return this;
    }

    public PairList<A, B> addPair(Pair<A, B> pair) {
        pairs.add(pair);
        return this;
    }

    /**
     * Unlike addPair, this returns the result of List.add instead of this, so it cannot be
     * chained.
     */
    public boolean add(Pair<A, B> pair) {
        return pairs.add(pair);
    }

    public void clear() {
        pairs.clear();
    }

    public Pair<A, B> getPair(int index) {
        return pairs.get(index);
    }

    /**
     * Returns the backing list itself, so any change made through it changes this PairList.
     */
    public List<Pair<A, B>> toList() {
        return pairs;
    }

    public int size() {
        return pairs.size();
    }

    public boolean isEmpty() {
        return pairs.isEmpty();
    }

    @Override
    public Iterator<Pair<A, B>> iterator() {
        return pairs.iterator();
    }

    @Override
    public String toString() {
        return pairs.toString();
    }
}
