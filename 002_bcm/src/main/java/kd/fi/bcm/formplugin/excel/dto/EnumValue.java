/*
 * Holds one enumeration value with its id, name, value text and data type code, plus the dimension
 * id and enum item id stored with it.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 枚举值
 */
public class EnumValue {
    private long id;
    private String name;
    private String value;
    /**
     * An int code here, while AbstractDimMember keeps its dataType as a String.
     */
    private int dataType;
    private long dimensionId;
    /**
     * Shares its name and long type with the field on AbstractDimMember; nothing here checks the
     * two against each other.
     */
    private long enumItemId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public long getEnumItemId() {
        return enumItemId;
    }

    public void setEnumItemId(long enumItemId) {
        this.enumItemId = enumItemId;
    }
}
