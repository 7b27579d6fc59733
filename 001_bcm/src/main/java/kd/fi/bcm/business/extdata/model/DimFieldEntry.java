package kd.fi.bcm.business.extdata.model;

/**
 * A row of an extends model (bcm_extmodeldim): a dimension with its sequence, required and unique-check flags.
 */
public class DimFieldEntry extends FieldEntry {

    private static final long serialVersionUID = 1L;

    public long getExtModelId() {
        return getLong("extmodelid");
    }

    public void setExtModelId(long extModelId) {
        put("extmodelid", extModelId);
    }
}
