// Stand-in for the platform's CloneUtils: copies a DynamicObject (optionally without ids); see HOST.md "Data".
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class CloneUtils {
    /**
     * Never read here, so all properties are copied; the platform's CloneUtils, when this is true,
     * copies only database-stored properties.
     */
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        return copy((DynamicObject) dataEntity);
    }

    public Object clone(IDataEntityType type, Object dataEntity) {
        return copy((DynamicObject) dataEntity);
    }

    private DynamicObject copy(DynamicObject src) {
        DynamicObject c = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), c);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row));
                }
                v = rows;
            } else if (clearPrimaryKeyValue && "id".equalsIgnoreCase(e.getKey())) {
                continue;
            }
            c.getValues().put(e.getKey(), v);
        }
        return c;
    }
}
