/*
 * Wraps a field-name-to-value map as a row, so get is a plain lookup that returns null for a
 * missing key. A map passed to the constructor or setter is held by reference.
 */
package kd.fi.bcm.business.integrationnew.provider.my2eas;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

public class BCMRow implements IRow {
    // bcm字段名称=value
    private Map<String, Object> fieldValues;

    public BCMRow() {
        fieldValues = new HashMap<>();
    }

    public BCMRow(Map<String, Object> fieldValues) {
        this.fieldValues = fieldValues;
    }

    public void setFieldValues(Map<String, Object> fieldValues) {
        this.fieldValues = fieldValues;
    }

    @Override
    public <T> T get(String mappedKey) {
        return (T) fieldValues.get(mappedKey);
    }
}
