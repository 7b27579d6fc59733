package kd.fi.bcm.business.adjust.model;

/**
 * Adjustment paper template (bcm_papertemplate): an adjustment's header, common and spread
 * dimensions and sheet, kept as a template to create adjustments from.
 */
public class RptAdjustTemplateModel extends AdjustModel {

    private static final long serialVersionUID = 1L;

    public RptAdjustTemplateModel() {
        this("bcm_papertemplate");
    }

    protected RptAdjustTemplateModel(String entityNumber) {
        super(entityNumber);
    }
}
