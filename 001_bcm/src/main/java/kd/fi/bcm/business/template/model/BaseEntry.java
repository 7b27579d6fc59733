package kd.fi.bcm.business.template.model;

/**
 * An entry row of a template that belongs to one dimension.
 */
public class BaseEntry extends DynaEntryObject {

    private static final long serialVersionUID = 1L;

    private final transient TemplateModel template;

    public BaseEntry(TemplateModel template) {
        this.template = template;
    }

    public TemplateModel getTemplate() {
        return template;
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
