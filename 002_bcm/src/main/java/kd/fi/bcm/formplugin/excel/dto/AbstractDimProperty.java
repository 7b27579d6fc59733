/*
 * Holds the fields shared by dimension properties on the Excel side: identity, owning dimension
 * and tree position through parent id, long number, level and sequence, all stored as given with
 * no checks.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 维度属性（Excel 端）
 */
public abstract class AbstractDimProperty {
    /**
     * A primitive long, so an unset property reads as 0, unlike the nullable Long id of
     * AbstractDimMember.
     */
    private long id;
    private String number;
    private String name;
    private long dimensionId;
    private long parentId;
    private String longNumber;
    /**
     * level and dseq have the same types here as in AbstractDimMember.
     */
    private int level;
    private long dseq;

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

    public long getDseq() {
        return dseq;
    }

    public void setDseq(long dseq) {
        this.dseq = dseq;
    }
}
