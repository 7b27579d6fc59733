/*
 * Holds the settings of one dimension line within a float base point as plain state. The owning
 * base point, the dimension and whether the line floats are fixed at construction; everything else
 * is set afterwards. The member scopes list starts empty and can be replaced whole through its
 * setter. No other logic is here.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.MembAddPositionEnum;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/** One dimension line of a float base point: whether it floats, its member scopes and display options. */
public class BasePointInnerLineInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * A back reference to the owning base point. BasePointInfo.addBasePointInnerLineInfo does not
     * set it, so it stays whatever the constructor was given.
     */
    private BasePointInfo basePoint;
    private IDimension dimension;
    private boolean floated;
    private List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>();
    private IDimMember memberAddOf;
    private MembAddPositionEnum addPositionEnum;
    private String numberfrom;
    /**
     * offset starts at 0 and the two flags start false until they are set.
     */
    private int offset;
    private boolean ishide;
    private boolean seq;

    public BasePointInnerLineInfo(BasePointInfo basePoint, IDimension dimension, boolean floated) {
        this.basePoint = basePoint;
        this.dimension = dimension;
        this.floated = floated;
    }

    public BasePointInfo getBasePoint() {
        return basePoint;
    }

    public IDimension getDimension() {
        return dimension;
    }

    public boolean isFloated() {
        return floated;
    }

    public List<DynaMembScopeInfo> getDynaMembScopes() {
        return dynaMembScopes;
    }

    public void setDynaMembScopes(List<DynaMembScopeInfo> dynaMembScopes) {
        // The list is stored as given, so passing null replaces the initial empty list with null.
        this.dynaMembScopes = dynaMembScopes;
    }

    public IDimMember getMemberAddOf() {
        return memberAddOf;
    }

    public void setMemberAddOf(IDimMember memberAddOf) {
        this.memberAddOf = memberAddOf;
    }

    public MembAddPositionEnum getAddPositionEnum() {
        return addPositionEnum;
    }

    public void setAddPositionEnum(MembAddPositionEnum addPositionEnum) {
        this.addPositionEnum = addPositionEnum;
    }

    public String getNumberfrom() {
        return numberfrom;
    }

    public void setNumberfrom(String numberfrom) {
        this.numberfrom = numberfrom;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean isIshide() {
        return ishide;
    }

    public void setIshide(boolean ishide) {
        this.ishide = ishide;
    }

    public boolean isSeq() {
        return seq;
    }

    public void setSeq(boolean seq) {
        this.seq = seq;
    }
}
