package kd.fi.bcm.business.page.model;

import java.util.List;

/**
 * A drop-down field with its items.
 */
public class ComboEditElement extends Element {

    private static final long serialVersionUID = 1L;

    public ComboEditElement(String sign, String name, List<?> items) {
        super(name, sign, "combo");
        props.put("items", items);
    }
}
