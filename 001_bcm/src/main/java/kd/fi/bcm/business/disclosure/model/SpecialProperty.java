package kd.fi.bcm.business.disclosure.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of a module that depend on its type (chart, table, ...): the module type, its settings by
 * key, and for tables the settings of each column.
 */
public class SpecialProperty {

    private String type;
    private Map<String, Object> specialMap = new HashMap<>();
    private List<Map<String, Object>> tableProperty;

    public SpecialProperty() {
    }

    public SpecialProperty(String type, Map<String, Object> specialMap) {
        this.type = type;
        this.specialMap = specialMap;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getSpecialMap() {
        return specialMap;
    }

    public void setSpecialMap(Map<String, Object> specialMap) {
        this.specialMap = specialMap;
    }

    public List<Map<String, Object>> getTableProperty() {
        return tableProperty;
    }

    public void setTableProperty(List<Map<String, Object>> tableProperty) {
        this.tableProperty = tableProperty;
    }
}
