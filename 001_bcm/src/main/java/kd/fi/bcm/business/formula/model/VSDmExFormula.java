/*
 * Extends V_DM_EX with group-by and order-by field lists, a top count, an asc flag and the short
 * numbers of all dimensions. It takes a list of row maps as its value, under the same toString key
 * as its parent.
 */
package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The VS_DM_EX function: the rows of the extended data of a model, grouped, ordered and limited.
 */
public class VSDmExFormula extends VDmExFormula {

    private static final long serialVersionUID = 1L;

    private final List<String> groupby = new ArrayList<>();
    private final List<String> orderby = new ArrayList<>();
    private int top;
    private int asc;
    private String[] allDimShortNumber = new String[0];

    @Override
    public String getName() {
        return "VS_DM_EX";
    }

    /**
     * Returns a fresh array on each call, so changing the array leaves the stored list untouched.
     */
    public String[] getGroupby() {
        return groupby.toArray(new String[0]);
    }

    /**
     * Appends, so repeated calls add up and keep duplicates; a null array throws.
     */
    public void addGroupby(String[] fields) {
        groupby.addAll(Arrays.asList(fields));
    }

    public String[] getOrderby() {
        return orderby.toArray(new String[0]);
    }

    public void addOrderby(String[] fields) {
        orderby.addAll(Arrays.asList(fields));
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getAsc() {
        return asc;
    }

    public void setAsc(int asc) {
        this.asc = asc;
    }

    public String[] getAllDimShortNumber() {
        return allDimShortNumber;
    }

    public void setAllDimShortNumber(String[] allDimShortNumber) {
        this.allDimShortNumber = allDimShortNumber;
    }

    /** Takes the rows read for this function's key. */
    public void fillMResult(Map<String, List<Map<String, Object>>> result) {
        // Like fillResult but for row lists; if the key is absent, the value becomes null.
        setValue(result.get(getKey()));
    }
}
