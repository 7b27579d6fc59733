/*
 * Holds one member with an integer range code and a custom flag, all fixed at construction and
 * read back through getters; the two-argument constructor leaves the flag false.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;

import kd.fi.bcm.spread.model.IDimMember;

/** A member and the range code (member itself, children, descendants, ...) of a float scope. */
public class DynaMembScopeInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private IDimMember member;
    private int rangeId;
    /**
     * False unless the three-argument constructor sets it; the class has no setter, so it never
     * changes afterwards.
     */
    private boolean custom;

    public DynaMembScopeInfo(IDimMember member, int rangeId) {
        this(member, rangeId, false);
    }

    public DynaMembScopeInfo(IDimMember member, int rangeId, boolean custom) {
        this.member = member;
        this.rangeId = rangeId;
        this.custom = custom;
    }

    public IDimMember getMember() {
        return member;
    }

    public int getRangeId() {
        return rangeId;
    }

    public boolean isCustom() {
        return custom;
    }
}
