package kd.fi.bcm.business.template.model;

/**
 * A member of a filter dimension: a member with its scope, or (custom) a value of a member property.
 */
public class FilterDimMember extends Member {

    private static final long serialVersionUID = 1L;

    public boolean isCustom() {
        return getMembProperty() != null;
    }

    public MembProperty getMembProperty() {
        return (MembProperty) get("membprop");
    }

    public void setMembProperty(MembProperty membProperty) {
        put("membprop", membProperty);
    }
}
