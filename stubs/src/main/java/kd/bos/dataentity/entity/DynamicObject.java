// Stand-in for the platform's DynamicObject: a property map plus its type; see HOST.md "Data".
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Values;

public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();
    private transient Set<String> lastDirty;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        kd.bos.host.FormSpec spec = type == null || type.getName() == null ? null : kd.bos.host.Store.spec(type.getName());
        if (spec != null) {
            for (Map.Entry<String, Object> d : spec.getDefaults().entrySet()) {
                if (!spec.getEntries().containsKey(d.getKey()) && type.getProperty(d.getKey()) != null) {
                    values.put(d.getKey(), d.getValue());
                }
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        setPkValue(pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The property map itself (keys as set). */
    public Map<String, Object> getValues() {
        return values;
    }

    private String key(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    public boolean containsProperty(String name) {
        return key(name) != null || (type != null && type.getProperty(name) != null);
    }

    /** The value under that name; a path a.b.c follows nested objects. */
    public Object get(String name) {
        String k = key(name);
        if (k != null) {
            Object v = values.get(k);
            IDataEntityProperty p = type == null ? null : type.getProperty(k);
            if (v instanceof String && p instanceof kd.bos.entity.property.BooleanProp && !p.isEnableNull()) {
                // A check box column holding "1"/"0" reads as the Boolean the platform's ORM gives.
                return Values.toBool(v);
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(name.substring(dot + 1));
            }
            return null;
        }
        if ("seq".equalsIgnoreCase(name) && parent instanceof DynamicObject) {
            // An entry row's seq is its 1-based position among its entry's rows.
            for (Object v : ((DynamicObject) parent).values.values()) {
                if (v instanceof DynamicObjectCollection) {
                    for (int i = 0; i < ((DynamicObjectCollection) v).size(); i++) {
                        if (((DynamicObjectCollection) v).get(i) == this) {
                            return i + 1;
                        }
                    }
                }
            }
        }
        if (type != null && type.getProperty(name) != null && type.getProperty(name).getPropertyType() == DynamicObjectCollection.class) {
            // An entry of the type is never absent: an object that holds no rows of it has an empty collection.
            DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name), this);
            values.put(name, rows);
            return rows;
        }
        IDataEntityProperty p = type == null ? null : type.getProperty(name);
        if (p instanceof kd.bos.entity.property.DecimalProp && !p.isEnableNull()) {
            return BigDecimal.ZERO;
        }
        if (p != null && !p.isEnableNull() && !(p instanceof kd.bos.entity.property.BooleanProp)) {
            return "";
        }
        // A name that is neither set nor defined on the type reaches this point and gives null in
        // this stub, while the platform's DynamicObject throws for a property its type does not
        // define.
        return refId(name);
    }

    /** A base data field x carries its reference's id as x_id (a query row holds the id itself; 0 when it holds none). */
    private Object refId(String name) {
        if (!name.endsWith("_id") || name.length() <= 3) {
            return null;
        }
        String base = name.substring(0, name.length() - 3);
        String k = key(base);
        Object ref = k == null ? null : values.get(k);
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).getPkValue();
        }
        if (ref != null) {
            return kd.bos.host.Store.key(ref);
        }
        return k != null || (type != null && type.getProperty(base) instanceof kd.bos.entity.property.BasedataProp) ? 0L : null;
    }

    public Object get(int index) {
        return type.getProperties().get(index).getValue(this);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    /**
     * Setting a name the type does not define adds that name to the type as a new property (see
     * registerProperty below), where the platform's DynamicObject rejects a property its type
     * lacks.
     */
    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (key(name) == null && dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
            ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
            return;
        }
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        String k0 = key(name);
        if (k0 == null && name.endsWith("_id") && type != null
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof kd.bos.entity.property.BasedataProp) {
            // The reference id x_id of a base data field sets x to the reference of that id.
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        value = asReference(name, value);
        IDataEntityProperty tp = type == null ? null : type.getProperty(name);
        if (value instanceof String && tp != null && (tp.getPropertyType() == Long.class || tp.getPropertyType() == Integer.class)
                && Values.isNumeric(value)) {
            // a whole-number field converts the text it is given to its type, as the platform's property does
            value = Values.convert(value, tp.getPropertyType());
        } else if (value instanceof Number && tp instanceof kd.bos.entity.property.TextProp) {
            // a text field keeps the text of a number it is given
            value = value.toString();
        }
        String k = key(name);
        values.put(k == null ? name : k, value);
        if (lastDirty == null) {
            lastDirty = new LinkedHashSet<>();
        }
        lastDirty.add(k == null ? name : k);
        if (type != null && k == null) {
            IDataEntityProperty p = type.registerProperty(name, value == null ? Object.class : value.getClass());
            if (p instanceof kd.bos.entity.property.BasedataProp && ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId() == null
                    && value instanceof DynamicObject) {
                // a reference registered from a value refers into the entity of the object it holds, where one is known
                DynamicObject ref = (DynamicObject) value;
                String own = ref.getDataEntityType() == null ? null : ref.getDataEntityType().getName();
                String base = own != null && kd.bos.host.Store.exists(own, ref.getPkValue()) ? own
                        : kd.bos.host.Store.entityOf(ref.getPkValue(), name);
                if (base != null) {
                    ((kd.bos.entity.property.BasedataProp) p).setBaseEntityId(base);
                }
            }
        }
    }

    /** An id given to a base data field becomes the reference it names (0 or empty: none). */
    private Object asReference(String name, Object value) {
        if (value == null || value instanceof DynamicObject || type == null) {
            return value;
        }
        IDataEntityProperty p = type.getProperty(name);
        if (!(p instanceof kd.bos.entity.property.BasedataProp) || !(value instanceof Number || value instanceof String)) {
            return value;
        }
        Object pk = kd.bos.host.Store.key(value);
        if ("".equals(pk) || Long.valueOf(0L).equals(pk)) {
            return null;
        }
        kd.bos.dataentity.metadata.IDataEntityType refType = ((kd.bos.entity.property.BasedataProp) p).getComplexType();
        String base = ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId();
        String entity = base == null ? kd.bos.host.Store.entityOf(pk, name) : kd.bos.host.Store.exists(base, pk) ? base : null;
        DynamicObjectType t = entity != null ? kd.bos.host.Store.type(entity) : (DynamicObjectType) refType;
        DynamicObject ref = entity != null ? kd.bos.host.Store.get(entity, pk) : null;
        if (ref == null) {
            ref = new DynamicObject(t);
            ref.setPkValue(pk);
        }
        return ref;
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public Object getPkValue() {
        Object pk = get("id");
        return pk == null ? 0L : pk;
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    /** Whether the object was read from the store. */
    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** No change tracking is kept, so there is nothing to reset. */
    public void refreshDataEntityState() {
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public String getString(int index) {
        return Values.toStr(get(index));
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public long getLong(int index) {
        return Values.toLong(get(index));
    }

    public long getLong(IDataEntityProperty property) {
        return getLong(property.getName());
    }

    public int getInt(String name) {
        return Values.toInt(get(name));
    }

    public int getInt(int index) {
        return Values.toInt(get(index));
    }

    public int getInt(IDataEntityProperty property) {
        return getInt(property.getName());
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = Values.toDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public BigDecimal getBigDecimal(int index) {
        BigDecimal d = Values.toDecimal(get(index));
        return d == null ? BigDecimal.ZERO : d;
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return getBigDecimal(property.getName());
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public boolean getBoolean(int index) {
        return Values.toBool(get(index));
    }

    public boolean getBoolean(IDataEntityProperty property) {
        return getBoolean(property.getName());
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public Date getDate(int index) {
        return Values.toDate(get(index));
    }

    public Date getDate(IDataEntityProperty property) {
        return getDate(property.getName());
    }

    /** The reference under that name; where a seed left only its id, the object stored under that id (see Store.entityOf). */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof Number || (v instanceof String && ((String) v).matches("-?\\d{1,18}"))) {
            Object pk = kd.bos.host.Store.key(v);
            String entity = Long.valueOf(0L).equals(pk) ? null : kd.bos.host.Store.entityOf(pk, name.substring(name.lastIndexOf('.') + 1));
            return entity == null ? null : kd.bos.host.Store.get(entity, pk);
        }
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(int index) {
        Object v = get(index);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    /** The entry rows under that name; an entry not yet filled starts empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(
                type == null ? new DynamicObjectType(name) : type.getEntryType(name), this);
        set(name, rows);
        return rows;
    }

    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        return getDynamicObjectCollection(type.getProperties().get(index).getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    public ILocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public ILocaleString getLocaleString(IDataEntityProperty property) {
        return getLocaleString(property.getName());
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }

    /** The names of the properties set since the object was last taken as unchanged. */
    public List<String> getLastDirty() {
        return lastDirty == null ? new ArrayList<>() : new ArrayList<>(lastDirty);
    }

    /** Host side: the object is taken as unchanged (loaded, created or saved). */
    public void clearDirty() {
        if (lastDirty != null) {
            lastDirty.clear();
        }
    }
}
