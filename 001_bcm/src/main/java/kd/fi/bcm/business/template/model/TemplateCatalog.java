package kd.fi.bcm.business.template.model;

/**
 * The catalog a template is filed in (bcm_templatecatalog).
 */
public class TemplateCatalog extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public TemplateCatalog() {
        setDataEntityNumber("bcm_templatecatalog");
    }
}
