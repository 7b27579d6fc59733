/*
 * Describes one dimension of an extension area. The dimension and its display pattern are fixed at
 * construction; a list of member scopes or a single fixed member is set afterwards. isFixMember
 * answers only by whether a member was set, so a non-null member marks the dimension fixed even
 * when scopes were also filled.
 */
package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/** A dimension of an extension area: floating over member scopes, or fixed to one member. */
public class FloatDimInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private IDimension dimension;
    private PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern;
    /**
     * Starts empty, so lookups such as ExtendInfo.getFloatMemberScope get a list rather than null
     * until scopes are set.
     */
    private List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>();
    private IDimMember member;

    public FloatDimInfo(IDimension dimension, PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern) {
        this.dimension = dimension;
        this.floatMemDisplayPattern = floatMemDisplayPattern;
    }

    public IDimension getDimension() {
        return dimension;
    }

    public PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern() {
        return floatMemDisplayPattern;
    }

    public List<DynaMembScopeInfo> getDynaMembScopes() {
        return dynaMembScopes;
    }

    public void setDynaMembScopes(List<DynaMembScopeInfo> dynaMembScopes) {
        this.dynaMembScopes = dynaMembScopes;
    }

    public IDimMember getMember() {
        return member;
    }

    public void setMember(IDimMember member) {
        this.member = member;
    }

    public boolean isFixMember() {
        return member != null;
    }
}
