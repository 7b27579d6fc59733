/*
 * Holds one dimension mapping rule as plain serializable data. The source member list is filled
 * through the constructor, the setter or addSrcMember, and toString prints the whole rule.
 */
package kd.fi.bcm.business.integration.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.integration.RelationEnum;

/**
 * One mapping relation of a dimension: source members related to a target member by equality, a
 * list, a range (first and second source member) or a like pattern.
 */
public class RelationModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dim;
    private RelationEnum relation;
    /**
     * Starts empty so addSrcMember works on an instance made by the no-argument constructor.
     */
    private List<String> srcMembers = new ArrayList<>(2);
    private String targetMember;

    public RelationModel() {
    }

    public RelationModel(String dim, RelationEnum relation, List<String> srcMembers, String targetMember) {
        this.dim = dim;
        this.relation = relation;
        if (srcMembers != null) {
            // Copies the caller's list so later changes to it don't reach this relation; a null
            // argument keeps the empty default.
            this.srcMembers = new ArrayList<>(srcMembers);
        }
        this.targetMember = targetMember;
    }

    public String getDim() { return dim; }
    public void setDim(String dim) { this.dim = dim; }
    public RelationEnum getRelation() { return relation; }
    public void setRelation(RelationEnum relation) { this.relation = relation; }
    public List<String> getSrcMembers() { return srcMembers; }
    /**
     * Stores the list as given, unlike the constructor, so the caller and this object share it; a
     * null here makes addSrcMember throw NullPointerException.
     */
    public void setSrcMembers(List<String> srcMembers) { this.srcMembers = srcMembers; }
    public void addSrcMember(String member) { srcMembers.add(member); }
    public String getTargetMember() { return targetMember; }
    public void setTargetMember(String targetMember) { this.targetMember = targetMember; }

    @Override
    public String toString() {
        return dim + " " + relation + " " + srcMembers + " -> " + targetMember;
    }
}
