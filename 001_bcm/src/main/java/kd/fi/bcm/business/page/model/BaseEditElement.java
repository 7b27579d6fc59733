package kd.fi.bcm.business.page.model;

/**
 * A base data field (F7) of the entity given.
 */
public class BaseEditElement extends Element {

    private static final long serialVersionUID = 1L;

    public BaseEditElement(String name, String sign, String baseEntity) {
        super(name, sign, "basedata");
        props.put("baseEntityId", baseEntity);
    }

    public void setDisplayProp(String displayProp) {
        props.put("displayProp", displayProp);
    }
}
