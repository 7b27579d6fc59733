/*
 * Gathers, in arrival order, the values collected for one mapped row; the list itself is returned,
 * not a copy.
 */
package kd.fi.bcm.business.integrationnew.model.value;

import java.util.ArrayList;
import java.util.List;

/**
 * The values taken for one mapped row.
 */
public class ValueList {

    private final List<IValueItem> valueList = new ArrayList<>(4);

    public void addValue(IValueItem item) {
        valueList.add(item);
    }

    public List<IValueItem> getValueList() {
        return valueList;
    }
}
