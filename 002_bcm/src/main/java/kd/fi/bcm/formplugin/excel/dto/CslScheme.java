/*
 * Describes one node of an organization structure scheme: identity and description, tree position
 * through parent id, long number, level and leaf flag, a node type code, three status flags and
 * the last modify time. Values are stored as given, with no checks.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * 组织架构方案
 */
public class CslScheme {
    /**
     * Primitive id and parentId read as 0 when unset; nothing here marks a root beyond whatever
     * parentId the filler sets.
     */
    private long id;
    private String number;
    private String name;
    private String description;
    private long parentId;
    private String longNumber;
    private int level;
    /**
     * Unlike AbstractDimMember, the leaf accessors here are named isLeaf and setLeaf.
     */
    private boolean leaf;
    /**
     * An int code, held as given.
     */
    private int nodeType;
    /**
     * enable, effectiveStatus and legalOrgView are independent flags, each false until set, and
     * nothing ties one to another.
     */
    private boolean enable;
    private boolean effectiveStatus;
    private boolean legalOrgView;
    /**
     * Kept by reference, like the Date fields of the dimension classes.
     */
    private Date modifyTime;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEffectiveStatus() {
        return effectiveStatus;
    }

    public void setEffectiveStatus(boolean effectiveStatus) {
        this.effectiveStatus = effectiveStatus;
    }

    public boolean isLegalOrgView() {
        return legalOrgView;
    }

    public void setLegalOrgView(boolean legalOrgView) {
        this.legalOrgView = legalOrgView;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
