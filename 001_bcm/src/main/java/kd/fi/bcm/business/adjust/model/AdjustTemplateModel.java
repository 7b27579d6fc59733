package kd.fi.bcm.business.adjust.model;

/**
 * Adjustment entry template (bcm_adjusttemplate) saved from an adjustment, owned by an organisation.
 */
public class AdjustTemplateModel extends RptAdjustTemplateModel {

    private static final long serialVersionUID = 1L;

    public AdjustTemplateModel() {
        super("bcm_adjusttemplate");
    }

    public long getOwnerOrg() {
        return getLongValue("ownerorg");
    }

    public void setOwnerOrg(long ownerOrg) {
        put("ownerorg", ownerOrg);
    }

}
