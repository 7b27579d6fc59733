/*
 * A multi-select base data element. It reuses the base entity kept by BaseEditElement but swaps in
 * a multi-value editor and a MulBasedataProp.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;

/**
 * A base data field of the entity given that takes several values.
 */
public class MultiBaseEditElement extends BaseEditElement {

    private static final long serialVersionUID = 1L;

    public MultiBaseEditElement(String name, String sign, String baseEntity) {
        super(name, sign, baseEntity);
        // This overwrites the "basedata" type that the parent constructor put in props, so the
        // metadata describes a multi-value field.
        props.put("type", "mulbasedata");
    }

    @Override
    protected Control newControl() {
        BasedataEdit edit = new MulBasedataEdit();
        // The F7 lets the user pick several rows.
        edit.setF7MultipleSelect(true);
        return edit;
    }

    @Override
    protected IDataEntityProperty newProperty() {
        MulBasedataProp prop = new MulBasedataProp();
        prop.setName(getSign());
        prop.setBaseEntityId(getBaseEntity());
        return prop;
    }
}
