package kd.fi.bcm.business.page.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.Style;

/**
 * A control placed in an area of a dynamic page, with user objects the page keeps for it.
 */
public abstract class Element extends PageBasicInfo {

    private static final long serialVersionUID = 1L;

    private Area area;
    private final Map<String, Object> userObjects = new HashMap<>();
    private Style style;

    protected Element(String name, String sign, String type) {
        super(sign, name);
        props.put("type", type);
    }

    /** A new editor (or label) of the element's kind. */
    protected abstract Control newControl();

    /**
     * A new property holding the element's value in the form's data entity, named by its key;
     * only for an element that holds a value.
     */
    protected IDataEntityProperty newProperty() {
        return new DynamicProperty(getSign(), String.class);
    }

    /** False for an element that only shows something (a label) and keeps no value. */
    public boolean holdsValue() {
        return true;
    }

    /** The element's control on the view: keyed by its sign and, for a field, bound to the view's data model. */
    public Control getControl(IFormView view) {
        Control control = newControl();
        control.setKey(getSign());
        control.setView(view);
        if (control instanceof FieldEdit) {
            ((FieldEdit) control).setFieldKey(getSign());
            ((FieldEdit) control).setModel(view.getModel());
        }
        return control;
    }

    /** Adds the element's property to the entity type when it holds a value and the type lacks it. */
    void bindProperty(EntityType type) {
        if (!holdsValue() || type.getProperties().containsKey(getSign())) {
            return;
        }
        IDataEntityProperty prop = newProperty();
        if (prop instanceof DynamicProperty) {
            ((DynamicProperty) prop).setParent(type);
        }
        type.getProperties().add(prop);
    }

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    /** The value the element holds, kept in the page cache under its key. */
    public String getValue(IPageCache pageCache) {
        return pageCache.get(getSign());
    }

    public void setValue(IPageCache pageCache, Object value) {
        if (value == null) {
            pageCache.remove(getSign());
        } else {
            pageCache.put(getSign(), value.toString());
        }
    }

    public Object getUserObject(String key) {
        return userObjects.get(key);
    }

    public void addUserObject(String key, Object value) {
        userObjects.put(key, value);
    }

    public Style getStyle() {
        if (style == null) {
            style = new Style();
        }
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setWidth(LocaleString width) {
        props.put("width", width.getLocaleValue());
    }

    public void setHeight(LocaleString height) {
        props.put("height", height.getLocaleValue());
    }

    public void setLabelWidth(LocaleString width) {
        props.put("labelWidth", width.getLocaleValue());
    }

    public void setFontSize(int size) {
        props.put("fontSize", size);
    }

    public void setFieldTextAlign(String align) {
        props.put("fieldTextAlign", align);
    }

    public void setTextAlign(String align) {
        props.put("textAlign", align);
    }

    public void setLabelDirection(String direction) {
        props.put("labelDirection", direction);
    }

    public void setShowLabel(boolean show) {
        props.put("showLabel", show);
    }

    public void setShowTitle(boolean show) {
        props.put("showTitle", show);
    }

    public void setMustInput(boolean mustInput) {
        props.put("mustInput", mustInput);
    }

    public void setLock(String lock) {
        props.put("lock", lock);
    }
}
