package kd.fi.bcm.business.page.model;

/**
 * A check box field.
 */
public class CheckBox extends Element {

    private static final long serialVersionUID = 1L;

    public CheckBox(String name, String sign) {
        super(name, sign, "checkbox");
    }
}
