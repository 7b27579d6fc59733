package kd.fi.bcm.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects filters that are all to hold: add/and append one, or joins one to the last filter with OR.
 */
public class QFBuilder implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder(QFilter... filters) {
        add(filters);
    }

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFBuilder add(QFilter... qfs) {
        for (QFilter f : qfs) {
            if (f != null) {
                filters.add(f);
            }
        }
        return this;
    }

    public QFBuilder add(Collection<QFilter> qfs) {
        qfs.forEach(this::add);
        return this;
    }

    public QFBuilder addAll(Collection<QFilter> qfs) {
        return add(qfs);
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public QFBuilder and(QFilter qf) {
        return add(qf);
    }

    /** Adds the filters of the other builder. */
    public QFBuilder and(QFBuilder other) {
        filters.addAll(other.filters);
        return this;
    }

    /** Joins the condition to the last filter with OR; with no filter yet it becomes the first. */
    public QFBuilder or(QFilter qf) {
        if (filters.isEmpty()) {
            filters.add(qf);
        } else {
            int last = filters.size() - 1;
            filters.set(last, filters.get(last).copy().or(qf));
        }
        return this;
    }

    /** Like or(QFilter): the first condition OR'ed into an empty builder becomes its filter. */
    public QFBuilder or_null(QFilter qf) {
        return or(qf);
    }

    public QFBuilder or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** (all filters of this builder) OR (all filters of the other), as one filter. */
    public QFBuilder or(QFBuilder other) {
        QFilter mine = toFilter();
        QFilter theirs = other.toFilter();
        filters.clear();
        if (mine == null || theirs == null) {
            return this;
        }
        filters.add(mine.or(theirs));
        return this;
    }

    /** All filters joined with AND, or null when there is none. */
    public QFilter toFilter() {
        QFilter result = null;
        for (QFilter f : filters) {
            result = result == null ? f.copy() : result.and(f);
        }
        return result;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }

    public int size() {
        return filters.size();
    }

    public boolean isEmpty() {
        return filters.isEmpty();
    }

    public void clear() {
        filters.clear();
    }

    @Override
    public String toString() {
        return filters.toString();
    }
}
