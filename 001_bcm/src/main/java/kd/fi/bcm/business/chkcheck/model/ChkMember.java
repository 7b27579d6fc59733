package kd.fi.bcm.business.chkcheck.model;

import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.Member;

/**
 * A member of a check formula's member range: its scope, bound type (member or custom property value),
 * limit type (inside/outside the range) and, for a property value, the custom property.
 */
public class ChkMember extends Member {

    private static final long serialVersionUID = 1L;

    public CustomProperty getCustomProperty() {
        return (CustomProperty) get("property");
    }

    public void setCustomProperty(CustomProperty property) {
        put("property", property);
    }

    public String getMembboundtype() {
        return (String) get("membboundtype");
    }

    public void setMembboundtype(String membboundtype) {
        put("membboundtype", membboundtype);
    }

    public String getLimittype() {
        return (String) get("limittype");
    }

    public void setLimittype(String limittype) {
        put("limittype", limittype);
    }
}
