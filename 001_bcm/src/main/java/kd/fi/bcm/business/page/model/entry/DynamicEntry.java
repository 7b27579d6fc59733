/*
 * An entry grid of a dynamic page, holding its key and its text columns in the order they were
 * added. Page.bindCtrlMapping adds each column's property to the entry's entity type, and
 * Page.updatePage sends toMetadata to the control with this key.
 */
package kd.fi.bcm.business.page.model.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.page.model.TextEditElement;

/**
 * An entry grid of a dynamic page with its text columns.
 */
public class DynamicEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final List<TextEditElement> columns = new ArrayList<>();

    public DynamicEntry(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addElement(TextEditElement column) {
        columns.add(column);
    }

    public List<TextEditElement> getColumns() {
        return columns;
    }

    /**
     * The metadata is the key plus items, one map per column in the order added; with no columns,
     * items is an empty list.
     */
    public Map<String, Object> toMetadata() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("key", key);
        List<Map<String, Object>> items = new ArrayList<>(columns.size());
        columns.forEach(c -> items.add(c.toMetadata()));
        meta.put("items", items);
        return meta;
    }
}
