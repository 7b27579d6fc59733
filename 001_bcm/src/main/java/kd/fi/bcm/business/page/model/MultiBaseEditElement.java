package kd.fi.bcm.business.page.model;

/**
 * A base data field of the entity given that takes several values.
 */
public class MultiBaseEditElement extends BaseEditElement {

    private static final long serialVersionUID = 1L;

    public MultiBaseEditElement(String name, String sign, String baseEntity) {
        super(name, sign, baseEntity);
        props.put("type", "mulbasedata");
    }
}
