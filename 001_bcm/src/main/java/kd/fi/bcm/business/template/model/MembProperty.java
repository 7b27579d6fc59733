package kd.fi.bcm.business.template.model;

/**
 * A value of a custom property, with the scope its members are taken with.
 */
public class MembProperty extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public CustomProperty getCustomProperty() {
        return (CustomProperty) get("property");
    }

    public void setCustomProperty(CustomProperty property) {
        put("property", property);
    }

    public int getScope() {
        Object scope = get("scope");
        return scope == null ? 0 : Integer.parseInt(scope.toString());
    }

    public void setScope(int scope) {
        put("scope", scope);
    }
}
