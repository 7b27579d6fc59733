/*
 * Builds a query on a cube from the selected fields, the measures, one member filter per call and
 * several flags. Select fields and measures are deduplicated and keep first-added order. Filters
 * keep every call, except that replaceOrAddFilter first drops every filter on the same dimension.
 * The flags and top are only held for callers to read, and toString renders everything as readable
 * query text.
 */
package kd.fi.bcm.business.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * A query on a model's cube: the dimensions selected, the measures and a member filter per dimension.
 */
public class SQLBuilder {

    private final String cubecatalog;
    /**
     * Insertion order is kept; the contains checks in the add methods drop duplicates.
     */
    private final List<String> selectFields = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final List<Pair<String, String[]>> filters = new ArrayList<>();
    private boolean includeNull;
    private boolean cancel;
    private boolean excludeDynaData;
    private boolean onlyNumber;
    /**
     * Zero until setTop is called.
     */
    private int top;

    public SQLBuilder(String cubecatalog) {
        this.cubecatalog = cubecatalog;
    }

    public String getCubecatalog() {
        return cubecatalog;
    }

    public void addSelectField(String... fields) {
        for (String f : fields) {
            if (!selectFields.contains(f)) {
                selectFields.add(f);
            }
        }
    }

    public String[] getSelectField() {
        // A new array is returned on each call, so writing to it does not change the builder.
        return selectFields.toArray(new String[0]);
    }

    public void addMeasures(String... names) {
        for (String m : names) {
            if (!measures.contains(m)) {
                measures.add(m);
            }
        }
    }

    public String[] getMeasures() {
        return measures.toArray(new String[0]);
    }

    public void addFilter(String dimension, String... members) {
        // Adding the same dimension twice keeps both pairs, so both appear in toString.
        filters.add(Pair.onePair(dimension, members));
    }

    public void replaceOrAddFilter(String dimension, String... members) {
        // Removes every pair for the dimension, then appends the new one at the end, so the
        // filter's position can change. A stored null dimension makes equals throw.
        filters.removeIf(f -> f.p1.equals(dimension));
        addFilter(dimension, members);
    }

    public List<Pair<String, String[]>> getFilters() {
        // The live list is returned, so a caller's changes alter this builder.
        return filters;
    }

    public boolean isIncludeNull() {
        return includeNull;
    }

    public void setIncludeNull(boolean includeNull) {
        this.includeNull = includeNull;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

    public boolean isOnlyNumber() {
        return onlyNumber;
    }

    public void setOnlyNumber(boolean onlyNumber) {
        this.onlyNumber = onlyNumber;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("select ").append(String.join(",", selectFields));
        if (!measures.isEmpty()) {
            // A comma is added only when both parts are non-empty. For example, fields [a] and
            // measures [m1,m2] give "select a,m1,m2", and no fields give "select m1,m2".
            sb.append(selectFields.isEmpty() ? "" : ",").append(String.join(",", measures));
        }
        sb.append(" from ").append(cubecatalog);
        for (int i = 0; i < filters.size(); i++) {
            Pair<String, String[]> f = filters.get(i);
            // Arrays.toString brackets the members. For example, filters (Entity,[E1,E2]) and
            // (Year,[FY1]) render " where Entity in [E1, E2] and Year in [FY1]".
            sb.append(i == 0 ? " where " : " and ").append(f.p1).append(" in ").append(Arrays.toString(f.p2));
        }
        return sb.toString();
    }
}
