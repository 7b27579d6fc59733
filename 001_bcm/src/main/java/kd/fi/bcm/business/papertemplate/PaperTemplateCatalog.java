package kd.fi.bcm.business.papertemplate;

import kd.fi.bcm.business.template.model.TemplateCatalog;

/**
 * The catalog a paper template is filed in (bcm_papertemplatecatalog).
 */
public class PaperTemplateCatalog extends TemplateCatalog {

    private static final long serialVersionUID = 1L;

    public PaperTemplateCatalog() {
        setDataEntityNumber("bcm_papertemplatecatalog");
    }
}
