// Stand-in for the platform's EntityType: an entity's type; its properties are those its objects have been given; see HOST.md "Data".
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    @Override
    protected IDataEntityProperty newProperty(String propertyName, Class<?> valueType) {
        FieldProp p;
        if (DynamicObjectCollection.class.isAssignableFrom(valueType)) {
            EntryProp e = new EntryProp(propertyName, getEntryType(propertyName));
            e.setParent(this);
            return e;
        } else if (DynamicObject.class.isAssignableFrom(valueType)) {
            p = new BasedataProp();
        } else if (valueType == Boolean.class) {
            p = new BooleanProp();
        } else if (valueType == BigDecimal.class) {
            p = new DecimalProp();
        } else if (Date.class.isAssignableFrom(valueType)) {
            p = new DateProp();
        } else if ("name".equalsIgnoreCase(propertyName) && (valueType == String.class || ILocaleString.class.isAssignableFrom(valueType))) {
            // A name is a multi-language text, as on the platform.
            p = new MuliLangTextProp();
        } else if (valueType == String.class) {
            p = new TextProp();
        } else {
            p = new FieldProp();
        }
        p.setName(propertyName);
        p.setPropertyType(valueType);
        return p;
    }

    /** A base data field x comes with its reference id x_id, a simple property of the type (see DynamicObject.set). */
    @Override
    public void addProperty(IDataEntityProperty property) {
        super.addProperty(property);
        if (property instanceof BasedataProp && getProperty(property.getName() + "_id") == null) {
            super.addProperty(new RefIdProperty(property.getName() + "_id"));
        }
    }

    /** The reference id x_id of a base data field x: not a field of its own. */
    public static final class RefIdProperty extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
        private static final long serialVersionUID = 1L;

        RefIdProperty(String name) {
            super(name, Long.class);
        }
    }

    @Override
    protected DynamicObjectType newEntryType(String propertyName) {
        return new EntryType(propertyName);
    }

    /** This type and its entry types, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                all.put(p.getName(), (EntityType) ((EntryProp) p).getItemType());
            }
        }
        return all;
    }

    /** The fields of this type and of its entries (entries themselves left out), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                for (IDataEntityProperty ep : ((EntryProp) p).getItemType().getProperties()) {
                    fields.putIfAbsent(ep.getName(), ep);
                }
            } else if (!(p instanceof RefIdProperty)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** The caption the registry gives the entity's form, else its number. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        kd.bos.host.FormSpec spec = kd.bos.host.Store.spec(getName());
        return new kd.bos.dataentity.entity.LocaleString(spec != null && spec.getCaption() != null ? spec.getCaption() : getName());
    }

    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof RefIdProperty)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
