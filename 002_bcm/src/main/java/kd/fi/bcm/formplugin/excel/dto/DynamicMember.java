/*
 * Describes one member as id, number and name, plus the number of its dimension, an int scope code
 * and a dynamic flag.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 动态成员
 */
public class DynamicMember {
    /**
     * Boxed Long, so an unset id reads as null.
     */
    private Long id;
    private String number;
    private String name;
    /**
     * The dimension is referenced by number here, while AbstractDimMember uses a long dimensionId.
     */
    private String dimensionNumber;
    private int memberScope;
    /**
     * False until set; the class does not relate it to memberScope.
     */
    private boolean dynamic;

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

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public int getMemberScope() {
        return memberScope;
    }

    public void setMemberScope(int memberScope) {
        this.memberScope = memberScope;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }
}
