/*
 * Describes one saved ad hoc analysis solution within a model: its identity, scope, type,
 * explanation, sort sequence and the list of its dimension members.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;

/**
 * 多维分析方案
 */
public class AdHocSolution {
    /**
     * Primitive id and modelId read as 0 until set.
     */
    private long id;
    private String number;
    private String name;
    private long modelId;
    /**
     * scope is an int code and type is a string; this class keeps both as given and checks
     * neither.
     */
    private int scope;
    private String type;
    private String explanation;
    private int dseq;
    /**
     * Null until setDimMembers is called, unlike the pre-filled lists in DataCollectTemplate and
     * Dimension; the getter returns the stored list itself, so changes made through it affect this
     * object.
     */
    private List<AdHocSolutionDimMember> dimMembers;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public List<AdHocSolutionDimMember> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(List<AdHocSolutionDimMember> dimMembers) {
        this.dimMembers = dimMembers;
    }
}
