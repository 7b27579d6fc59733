package kd.fi.bcm.business.papertemplate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * A paper template (bcm_papertemplate): a template with its scenario, the area of its field cells and the
 * extends model (merge node) its fields come from.
 */
public class CommonPaperTemplateModel extends TemplateModel {

    private static final long serialVersionUID = 1L;

    public CommonPaperTemplateModel() {
        setDataEntityNumber("bcm_papertemplate");
    }

    /** The area of the field cells, e.g. "B5:F5". */
    public String getAreaPoint() {
        return (String) get("areapoint");
    }

    public void setAreaPoint(String areaPoint) {
        put("areapoint", areaPoint);
    }

    public Long getMergeNode() {
        return getLong("mergenode");
    }

    public void setMergeNode(Long mergeNode) {
        put("mergenode", mergeNode);
    }

    public Long getScenario() {
        return getLong("scenario");
    }

    public void setScenario(Long scenario) {
        put("scenario", scenario);
    }

    public void setTemplateType(String templateType) {
        put("templatetype", templateType);
    }

    /** The extra header fields a paper template has beside a template's. */
    protected String[] getPaperFields() {
        return new String[]{"areapoint", "scenario"};
    }

    @Override
    public void loadDynaObj2Model(DynamicObject dyna) {
        super.loadDynaObj2Model(dyna);
        for (String field : getPaperFields()) {
            if (dyna.containsProperty(field)) {
                Object v = dyna.get(field);
                put(field, v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : v);
            }
        }
    }

    @Override
    public DynamicObject genDynamicObject() {
        DynamicObject dy = super.genDynamicObject();
        for (String field : getPaperFields()) {
            Object v = get(field);
            if (v != null) {
                dy.set(field, v);
            }
        }
        return dy;
    }
}
