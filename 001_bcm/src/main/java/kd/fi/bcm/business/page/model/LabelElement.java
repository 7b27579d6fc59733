package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A text label.
 */
public class LabelElement extends Element {

    private static final long serialVersionUID = 1L;

    public LabelElement(String sign, String text, LocaleString height) {
        super(text, sign, "label");
        setHeight(height);
    }
}
