/*
 * Describes one extended column of an area. The header, formula, index and the display flags are
 * held as map fields. The dimension-member pairs are kept in a separate list, in the order they
 * were added. sortCols orders a list of these columns by their index.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * An extended column of an area: its header, formula and the member taken for each of its dimensions.
 */
public class ColDimensionEntryExt extends DynaEntryObject {

    private static final long serialVersionUID = 1L;

    /** The dimension-member pairs of a column, in the order they were added. */
    public static class DimMembers extends ArrayList<Pair<Dimension, Member>> {
        private static final long serialVersionUID = 1L;

        /**
         * Returns a copy, so changing it leaves this list unchanged.
         */
        public List<Pair<Dimension, Member>> toList() {
            return new ArrayList<>(this);
        }
    }

    private final transient AreaRangeEntry areaRangeEntry;
    /**
     * Held as a field and not a map entry, so it stays out of the map's stored fields and
     * toString.
     */
    private final DimMembers dimMembers = new DimMembers();

    public ColDimensionEntryExt(AreaRangeEntry areaRangeEntry) {
        this.areaRangeEntry = areaRangeEntry;
    }

    public AreaRangeEntry getAreaRangeEntry() {
        return areaRangeEntry;
    }

    public void addDimMember(Dimension dimension, Member member) {
        dimMembers.add(Pair.onePair(dimension, member));
    }

    public DimMembers getDimMembers() {
        return dimMembers;
    }

    public String getHeader() {
        return (String) get("header");
    }

    public void setHeader(String header) {
        put("header", header);
    }

    public String getFormula() {
        return (String) get("formula");
    }

    public void setFormula(String formula) {
        put("formula", formula);
    }

    public int getIndex() {
        Object index = get("index");
        // A missing index counts as 0. A stored value must be an Integer, as setIndex stores one.
        return index == null ? 0 : (Integer) index;
    }

    public void setIndex(int index) {
        put("index", index);
    }

    public boolean isUseDefault() {
        // Absent or null counts as false. By contrast, getDisplayChild and getLoanShow return null
        // when unset.
        return Boolean.TRUE.equals(get("usedefault"));
    }

    public void setUseDefault(boolean useDefault) {
        put("usedefault", useDefault);
    }

    public Boolean getDisplayChild() {
        return (Boolean) get("displaychild");
    }

    public void setDisplayChild(Boolean displayChild) {
        put("displaychild", displayChild);
    }

    public Boolean getLoanShow() {
        return (Boolean) get("loanshow");
    }

    public void setLoanShow(boolean loanShow) {
        put("loanshow", loanShow);
    }

    public static void sortCols(List<ColDimensionEntryExt> cols) {
        // List.sort is stable, so columns with equal index keep their current order. Columns with
        // no index count as 0 and come before those with positive indexes.
        cols.sort(Comparator.comparingInt(ColDimensionEntryExt::getIndex));
    }
}
