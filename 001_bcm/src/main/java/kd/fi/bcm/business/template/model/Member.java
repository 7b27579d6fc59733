package kd.fi.bcm.business.template.model;

/**
 * A member of a dimension with the scope (range) a template takes it with.
 */
public class Member extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public Dimension getDimension() {
        return (Dimension) get("dimension");
    }

    public void setDimension(Dimension dimension) {
        put("dimension", dimension);
    }

    public int getScope() {
        Object scope = get("scope");
        return scope == null ? 0 : Integer.parseInt(scope.toString());
    }

    public void setScope(Integer scope) {
        put("scope", scope);
    }

    @Override
    protected boolean isIncludeField(Object key) {
        return "dimension".equals(key);
    }
}
