/*
 * A base data field element. The base entity id is kept in props under "baseEntityId", so it
 * appears in the control metadata and is also read back for the property. The editor and the
 * BasedataProp are both keyed by the element's sign.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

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

    public String getBaseEntity() {
        return (String) props.get("baseEntityId");
    }

    @Override
    protected Control newControl() {
        BasedataEdit edit = new BasedataEdit();
        // The display property is optional; if setDisplayProp was never called, the editor keeps
        // its default display.
        Object displayProp = props.get("displayProp");
        if (displayProp != null) {
            edit.setDisplayProp(displayProp.toString());
        }
        return edit;
    }

    @Override
    protected IDataEntityProperty newProperty() {
        BasedataProp prop = new BasedataProp();
        prop.setName(getSign());
        prop.setBaseEntityId(getBaseEntity());
        return prop;
    }
}
