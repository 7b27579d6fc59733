/*
 * A check box element: a FieldEdit control with a BooleanProp named by its sign, so the form's
 * data model keeps its value as a boolean.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * A check box field.
 */
public class CheckBox extends Element {

    private static final long serialVersionUID = 1L;

    public CheckBox(String name, String sign) {
        super(name, sign, "checkbox");
    }

    @Override
    protected Control newControl() {
        return new FieldEdit();
    }

    @Override
    protected IDataEntityProperty newProperty() {
        BooleanProp prop = new BooleanProp();
        prop.setName(getSign());
        return prop;
    }
}
