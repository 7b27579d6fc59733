/*
 * A label element. The text passed in becomes the caption that the Label control shows, and the
 * height is set at construction. Because holdsValue is false, no property is added for it to the
 * entity type.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;

/**
 * A text label.
 */
public class LabelElement extends Element {

    private static final long serialVersionUID = 1L;

    public LabelElement(String sign, String text, LocaleString height) {
        super(text, sign, "label");
        setHeight(height);
    }

    @Override
    protected Control newControl() {
        Label label = new Label();
        label.setText(getName());
        return label;
    }

    @Override
    public boolean holdsValue() {
        return false;
    }
}
