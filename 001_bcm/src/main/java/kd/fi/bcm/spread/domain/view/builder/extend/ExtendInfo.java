/*
 * Collects the extension-model settings of one area. The model number and group are fixed at
 * construction, while columns, float dimensions, sort settings, calculations and four display
 * flags are set afterwards. Column edits go through setCols and removeColField, which keep a
 * colChange flag that can only turn true. Lookups by dimension number scan floatdims in order and
 * return the first matching entry's scopes or display pattern. The boolean setters take a Boolean,
 * so a null argument counts as false.
 */
package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;

/** The extension-model settings of an area: model and group, shown columns, float dimensions, sorting and calculations. */
public class ExtendInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String extModelNumber;
    private String extGroup;
    /**
     * Starts empty, so the first setCols compares against an empty list: setting an empty list
     * leaves colChange false, while any non-empty list sets it.
     */
    private List<String> cols = new ArrayList<>();
    private List<FloatDimInfo> floatdims = new ArrayList<>();
    private List<SortInfo> sortInfos = new ArrayList<>();
    /**
     * Unlike the other lists this starts null, so getCalculateInfos returns null until
     * setCalculateInfos is called.
     */
    private List<CalculateInfo> calculateInfos;
    private boolean checkUnique;
    private boolean numShowSum;
    private boolean repAutoAgg;
    private boolean showDataSourceOrg;
    private boolean colChange;

    public ExtendInfo(String extModelNumber, String extGroup) {
        this.extModelNumber = extModelNumber;
        this.extGroup = extGroup;
    }

    public String getExtModelNumber() {
        return extModelNumber;
    }

    public String getExtGroup() {
        return extGroup;
    }

    public List<String> getCols() {
        return cols;
    }

    public void setCols(List<String> cols) {
        // Once true, the flag stays true. It turns true only when the lists differ by equals, and
        // order matters, so changing [a, b] to [b, a] counts as a change.
        colChange = colChange || !this.cols.equals(cols);
        this.cols = cols;
    }

    public void removeColField(String number) {
        // The remove runs before the ||, so it always happens. Its result tells whether the number
        // was present, so removing an absent number leaves the flag as it was.
        colChange = cols.remove(number) || colChange;
    }

    /** Whether the shown columns were changed. */
    public boolean isColChange() {
        return colChange;
    }

    public List<FloatDimInfo> getFloatdims() {
        return floatdims;
    }

    public void setFloatdims(List<FloatDimInfo> floatdims) {
        this.floatdims = floatdims;
    }

    public List<String> getFloatDimNums() {
        // Keeps the order of floatdims; every entry here needs a non-null dimension.
        return floatdims.stream().map(f -> f.getDimension().getNumber()).collect(Collectors.toList());
    }

    /** The member scopes of the float dimension with this number; empty when it has none. */
    public List<DynaMembScopeInfo> getFloatMemberScope(String dimNumber) {
        for (FloatDimInfo f : floatdims) {
            // The first match wins, so with a duplicate dimension number the earlier entry's list
            // is returned. That list is the entry's own field, so adding to it changes the entry,
            // while the empty fallback is a fresh list.
            if (f.getDimension() != null && f.getDimension().getNumber().equals(dimNumber)) {
                return f.getDynaMembScopes();
            }
        }
        return new ArrayList<>();
    }

    /** How the float dimension with this number shows its members; null when it is no float dimension. */
    public PositionInfo.FloatMemDisplayPattern getFloatMemberDisplay(String dimNumber) {
        for (FloatDimInfo f : floatdims) {
            if (f.getDimension() != null && f.getDimension().getNumber().equals(dimNumber)) {
                return f.getFloatMemDisplayPattern();
            }
        }
        return null;
    }

    public List<SortInfo> getSortInfos() {
        return sortInfos;
    }

    public void setSortInfos(List<SortInfo> sortInfos) {
        this.sortInfos = sortInfos;
    }

    public List<CalculateInfo> getCalculateInfos() {
        return calculateInfos;
    }

    public void setCalculateInfos(List<CalculateInfo> calculateInfos) {
        this.calculateInfos = calculateInfos;
    }

    public boolean isCheckUnique() {
        return checkUnique;
    }

    public void setCheckUnique(Boolean checkUnique) {
        // Boolean.TRUE.equals maps both null and false to false.
        this.checkUnique = Boolean.TRUE.equals(checkUnique);
    }

    public boolean isNumShowSum() {
        return numShowSum;
    }

    public void setNumShowSum(Boolean numShowSum) {
        this.numShowSum = Boolean.TRUE.equals(numShowSum);
    }

    public boolean isRepAutoAgg() {
        return repAutoAgg;
    }

    public void setRepAutoAgg(Boolean repAutoAgg) {
        this.repAutoAgg = Boolean.TRUE.equals(repAutoAgg);
    }

    public boolean isShowDataSourceOrg() {
        return showDataSourceOrg;
    }

    public void setShowDataSourceOrg(Boolean showDataSourceOrg) {
        this.showDataSourceOrg = Boolean.TRUE.equals(showDataSourceOrg);
    }
}
