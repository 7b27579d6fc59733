package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;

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
