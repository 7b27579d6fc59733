package kd.fi.bcm.business.template.model;

/**
 * An entry row that belongs to one dimension, held by its owner (a template, or another model such
 * as an adjustment template).
 */
public class BaseEntry extends DynaEntryObject {

    private static final long serialVersionUID = 1L;

    private final transient DynaEntityObject owner;

    public BaseEntry(DynaEntityObject owner) {
        this.owner = owner;
    }

    /** The model this entry belongs to. */
    public DynaEntityObject getOwner() {
        return owner;
    }

    public Dimension getDimension() {
        return (Dimension) get("dimension");
    }

    public void setDimension(Dimension dimension) {
        put("dimension", dimension);
    }

    @Override
    protected boolean isIncludeField(Object key) {
        return super.isIncludeField(key) || "dimension".equals(key);
    }
}
