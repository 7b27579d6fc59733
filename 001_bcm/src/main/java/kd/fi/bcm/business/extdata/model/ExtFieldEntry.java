package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * A row of an extends model (bcm_extmodelfield): an extension field with its sequence, required and unique-check flags.
 */
public class ExtFieldEntry extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public Integer getSeq() {
        Object seq = get("seq");
        return seq == null ? null : Integer.valueOf(seq.toString());
    }

    public void setSeq(Integer seq) {
        put("seq", seq);
    }

    public boolean getIsNecessary() {
        return Boolean.TRUE.equals(get("isnecessary"));
    }

    public void setIsNecessary(boolean isNecessary) {
        put("isnecessary", isNecessary);
    }

    public boolean getUniqueCheck() {
        return Boolean.TRUE.equals(get("uniquecheck"));
    }

    public void setUniqueCheck(boolean uniqueCheck) {
        put("uniquecheck", uniqueCheck);
    }

    public long getExtModelId() {
        return getLong("extmodelid");
    }

    public void setExtModelId(long extModelId) {
        put("extmodelid", extModelId);
    }

    public ExtField getExtField() {
        return (ExtField) get("extfield");
    }

    public void setExtField(ExtField extField) {
        put("extfield", extField);
    }
}
