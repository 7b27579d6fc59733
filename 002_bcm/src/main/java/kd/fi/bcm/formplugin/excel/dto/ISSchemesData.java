/*
 * Describes one integration data-fetch scheme by its id, number, name and description, as plain
 * fields with getters and setters.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 集成取数方案
 */
public class ISSchemesData {
    /**
     * A primitive long, so an unset scheme reads 0 rather than null.
     */
    private long id;
    private String number;
    private String name;
    private String description;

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
}
