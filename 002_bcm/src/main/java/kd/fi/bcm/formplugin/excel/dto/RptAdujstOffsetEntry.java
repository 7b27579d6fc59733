/*
 * One line of an adjust or offset entry: a dimension-to-member map, a direction code, a value and
 * a description, all kept as given.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Map;

/**
 * 调整抵销分录行
 */
public class RptAdujstOffsetEntry {
    private Map<String, String> dimMembers;
    /**
     * An int that reads 0 when unset, and this class does not check it.
     */
    private int direction;
    /**
     * Kept as text and never parsed here, so the value may hold anything until a caller converts
     * it.
     */
    private String value;
    private String description;

    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, String> dimMembers) {
        this.dimMembers = dimMembers;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
