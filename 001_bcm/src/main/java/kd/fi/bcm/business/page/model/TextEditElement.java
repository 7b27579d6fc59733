package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * A text field; entity names the base data its text is picked from, when any.
 */
public class TextEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private final String entity;
    private String number;

    public TextEditElement(String name, String sign, String entity) {
        super(name, sign, "text");
        this.entity = entity;
        props.put("entity", entity);
    }

    /**
     * Adds a text field keyed by the field name to the page: its property to the entity type (when
     * the type lacks it) and its control, bound to the model, to the container.
     */
    public static void addTextFieldToMainEntity(Container container, MainEntityType type, EntityMetadata entityMeta,
            String field, IDataModel model, IFormView view, boolean mustInput) {
        TextEditElement element = new TextEditElement(field, field, null);
        element.setMustInput(mustInput);
        element.bindProperty(type);
        Control control = element.getControl(view);
        if (control instanceof kd.bos.form.field.FieldEdit) {
            ((kd.bos.form.field.FieldEdit) control).setModel(model);
        }
        container.getItems().add(control);
    }

    public String getEntity() {
        return entity;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
        props.put("number", number);
    }

    public void setEditStyle(int editStyle) {
        props.put("editStyle", editStyle);
    }

    public void setFieldStyle(int fieldStyle) {
        props.put("fieldStyle", fieldStyle);
    }

    @Override
    protected Control newControl() {
        return new TextEdit();
    }

    @Override
    protected IDataEntityProperty newProperty() {
        TextProp prop = new TextProp();
        prop.setName(getSign());
        return prop;
    }
}
