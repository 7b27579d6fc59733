/*
 * Mutable carrier for one collected value: setters fill the value, its named properties, the
 * source members it carries over and its trace origin. The interface getters hand back these same
 * fields directly, so changes made through a returned map show up in the item.
 */
package kd.fi.bcm.business.integrationnew.model.value;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;

public class ValueItem implements IValueItem {

    private Object value;
    /**
     * getProperty returns null for a key that was never set.
     */
    private final Map<String, Object> properties = new HashMap<>(8);
    /**
     * Insertion-ordered, so anything iterating the carried-over members sees the dimensions in the
     * order addMappedMemb was called.
     */
    private final Map<MappedDimItem, String> mappedMembs = new LinkedHashMap<>(4);
    private DataTraceFrom dataTraceFrom;

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public void addMappedMemb(MappedDimItem dim, String memberNumber) {
        // A second call for the same dimension replaces the earlier member number rather than
        // adding another entry.
        mappedMembs.put(dim, memberNumber);
    }

    @Override
    public Map<MappedDimItem, String> getMappedMembs() {
        return mappedMembs;
    }

    @Override
    public DataTraceFrom getDataTraceFrom() {
        return dataTraceFrom;
    }

    public void setDataTraceFrom(DataTraceFrom dataTraceFrom) {
        this.dataTraceFrom = dataTraceFrom;
    }
}
