/*
 * Carries one member of an extended dimension between the server and the Excel side. It holds the
 * member's identity, its place in the tree (parent, long number, level and sequence), its leaf
 * flag, storage and data types, enum item, group type, merge flag and modify time. Every field is
 * read and written through a plain getter and setter with no checks and no derived values.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * 扩展维成员
 */
public class ExtendMember {
    private long id;
    private String number;
    private String name;
    private long dimensionId;
    /**
     * A primitive long, so a member whose parent was never set reads 0 here, and the class cannot
     * tell that apart from a parent id that was set to 0.
     */
    private long parentId;
    private String longNumber;
    private int level;
    private int dseq;
    private boolean isLeaf;
    private int storageType;
    private int dataType;
    private long enumItemId;
    private int grouptype;
    /**
     * Like the other primitive fields, this reads false until a setter is called.
     */
    private boolean isparticipmerge;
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

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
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

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public long getEnumItemId() {
        return enumItemId;
    }

    public void setEnumItemId(long enumItemId) {
        this.enumItemId = enumItemId;
    }

    public int getGrouptype() {
        return grouptype;
    }

    public void setGrouptype(int grouptype) {
        this.grouptype = grouptype;
    }

    public boolean isparticipmerge() {
        return isparticipmerge;
    }

    public void setIsparticipmerge(boolean isparticipmerge) {
        this.isparticipmerge = isparticipmerge;
    }

    /**
     * Returns the held Date object itself, so a caller that changes it also changes this member's
     * modify time.
     */
    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
