/*
 * Holds the settings of one repeating block as plain mutable state: an index span, an offset, a
 * range text, two flags and a list of merge indexes. Nothing in it computes anything, so callers
 * both set and read every value.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A block of rows or columns of an area that repeats once per member of a range. */
public class CircularInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * startIndex and endIndex are stored exactly as given, and nothing here checks that the start
     * is not after the end.
     */
    private int startIndex;
    private int endIndex;
    private int offset;
    private String range;
    private boolean directHoriz;
    private boolean includeCtrlOrg;
    /**
     * The list is created empty with each instance and has no setter, so callers add merge indexes
     * to the list the getter returns.
     */
    private List<Integer> mergeIndexs = new ArrayList<>();

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public boolean isDirectHoriz() {
        return directHoriz;
    }

    public void setDirectHoriz(boolean directHoriz) {
        this.directHoriz = directHoriz;
    }

    public boolean isIncludeCtrlOrg() {
        return includeCtrlOrg;
    }

    public void setIncludeCtrlOrg(boolean includeCtrlOrg) {
        this.includeCtrlOrg = includeCtrlOrg;
    }

    public List<Integer> getMergeIndexs() {
        return mergeIndexs;
    }
}
