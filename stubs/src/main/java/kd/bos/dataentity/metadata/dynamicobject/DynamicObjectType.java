// Stand-in for the platform's DynamicObjectType: an entity's name and the properties its objects carry; see HOST.md "Data".
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtendName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        synchronized (properties) {
            return properties;
        }
    }

    public IDataEntityProperty getProperty(String propertyName) {
        synchronized (properties) {
            return properties.get(propertyName);
        }
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty p = getProperty("id");
        if (p == null) {
            p = registerProperty("id", Object.class);
        }
        return (ISimpleProperty) p;
    }

    public void addProperty(IDataEntityProperty property) {
        synchronized (properties) {
            if (properties.get(property.getName()) == null) {
                properties.add(property);
                if (property instanceof DynamicProperty) {
                    ((DynamicProperty) property).setParent(this);
                }
            }
        }
    }

    public DynamicProperty registerSimpleProperty(DynamicProperty property) {
        addProperty(property);
        return property;
    }

    /** The property of that name, registered on first use; its kind follows the value it is first given. */
    public IDataEntityProperty registerProperty(String propertyName, Class<?> valueType) {
        synchronized (properties) {
            IDataEntityProperty p = properties.get(propertyName);
            if (p == null) {
                p = newProperty(propertyName, valueType);
                addProperty(p);
            }
            return p;
        }
    }

    protected IDataEntityProperty newProperty(String propertyName, Class<?> valueType) {
        return new DynamicProperty(propertyName, valueType);
    }

    /** The type of the rows of the entry (or nested object) held under that property name. */
    public DynamicObjectType getEntryType(String propertyName) {
        synchronized (entryTypes) {
            return entryTypes.computeIfAbsent(propertyName.toLowerCase(), k -> newEntryType(propertyName));
        }
    }

    /** Hands this type's entry types to a copy of it. */
    protected void copyEntryTypesTo(DynamicObjectType copy) {
        synchronized (entryTypes) {
            copy.entryTypes.putAll(entryTypes);
        }
    }

    protected DynamicObjectType newEntryType(String propertyName) {
        return new DynamicObjectType(propertyName);
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
