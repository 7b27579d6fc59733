/*
 * Holds the fields shared by dimension members sent to the Excel side: identity, owning dimension,
 * tree position (parent, long number, level, sequence, leaf), storage and data typing, the enum
 * item, property and scheme ids, and create and modify times. It is abstract with no abstract
 * methods, so only subclasses such as DimMember are built, while Dimension keeps its members under
 * this type. Every setter stores its argument as given, with no checks.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * 维度成员（Excel 端）
 */
public abstract class AbstractDimMember {
    /**
     * Boxed Long, so it is null until set, while dimensionId and parentId are primitives that read
     * as 0 when unset.
     */
    private Long id;
    private String number;
    private String name;
    private long dimensionId;
    private long parentId;
    private String longNumber;
    private int level;
    /**
     * The sequence is a long here but an int in AbstractDimension.
     */
    private long dseq;
    private boolean isLeaf;
    private int storageType;
    private String status;
    private String dataType;
    private long enumItemId;
    private long propertyId;
    private long schemeId;
    private boolean shareAll;
    /**
     * Boxed like id, so an unset source reads as null rather than 0.
     */
    private Long copyFrom;
    private String currencyNumber;
    /**
     * Dates are kept by reference, so a caller that mutates the Date it passed in or got back
     * changes this member too.
     */
    private Date createTime;
    private Date modifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public boolean isLeaf() {
        return isLeaf;
    }

    /**
     * Pairs with the isLeaf getter on the one field; bean tools derive property names from these
     * method names, so rename both or neither.
     */
    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public long getEnumItemId() {
        return enumItemId;
    }

    public void setEnumItemId(long enumItemId) {
        this.enumItemId = enumItemId;
    }

    public long getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(long propertyId) {
        this.propertyId = propertyId;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public boolean isShareAll() {
        return shareAll;
    }

    public void setShareAll(boolean shareAll) {
        this.shareAll = shareAll;
    }

    public Long getCopyFrom() {
        return copyFrom;
    }

    public void setCopyFrom(Long copyFrom) {
        this.copyFrom = copyFrom;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
