package kd.fi.bcm.business.template.model;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A model object kept as a map of its stored fields (id, number, name, ...), with the entity it is stored in.
 */
public class DynaEntityObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private String dataEntityNumber;

    public String getDataEntityNumber() {
        return dataEntityNumber;
    }

    public void setDataEntityNumber(String dataEntityNumber) {
        this.dataEntityNumber = dataEntityNumber;
    }

    protected long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public long getId() {
        return getLong("id");
    }

    public void setId(long id) {
        put("id", id);
    }

    public String getNumber() {
        return (String) get("number");
    }

    public void setNumber(String number) {
        put("number", number);
    }

    public String getName() {
        Object name = get("name");
        return name == null ? null : name.toString();
    }

    public void setName(String name) {
        put("name", name);
    }

    /** Takes id, number and name from the stored object. */
    public void loadSimpleDynamicObject(DynamicObject dy) {
        for (String key : new String[]{"id", "number", "name"}) {
            if (dy.containsProperty(key)) {
                put(key, "id".equals(key) ? dy.getLong(key) : dy.getString(key));
            }
        }
    }

    /** The entity (or entry) the object is stored in, by its last name segment. */
    protected DynamicObjectType getSimpleType() {
        String name = dataEntityNumber == null ? "" : dataEntityNumber;
        return new DynamicObjectType(name.substring(name.lastIndexOf('.') + 1));
    }

    public DynamicObject newSimpleDynamicObject() {
        return new DynamicObject(getSimpleType());
    }

    /** The fields of this object that are stored, as a new object of its entity. */
    public DynamicObject convert2SimpleDynamicObject() {
        DynamicObject dy = newSimpleDynamicObject();
        for (Map.Entry<String, Object> e : entrySet()) {
            if (!isIncludeField(e.getKey())) {
                Object v = e.getValue();
                dy.set(e.getKey(), v instanceof DynaEntityObject ? ((DynaEntityObject) v).getId() : v);
            }
        }
        return dy;
    }

    /** The objects whose text is being written on this thread: a reference back to one of them is written by its entity and id. */
    private static final ThreadLocal<Set<Object>> WRITING = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    @Override
    public String toString() {
        if (!WRITING.get().add(this)) {
            return "(" + dataEntityNumber + " " + get("id") + ")";
        }
        try {
            return super.toString();
        } finally {
            WRITING.get().remove(this);
        }
    }

    /** Keys held in the map that are not stored fields of the entity. */
    protected boolean isIncludeField(Object key) {
        return false;
    }
}
