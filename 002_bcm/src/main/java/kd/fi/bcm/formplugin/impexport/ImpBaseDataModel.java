package kd.fi.bcm.formplugin.impexport;

import kd.fi.bcm.business.template.model.DynaEntityObject;

/** A base data reference read from an import row: its entity, number, the id it resolves to and further properties. */
public class ImpBaseDataModel extends DynaEntityObject {
    private static final long serialVersionUID = 1L;

    /** The id found for the number; 0 while none is found. */
    public void setId(Long id) {
        put("id", id == null ? 0L : id);
    }
}
