package kd.fi.bcm.business.permission.cache;

import kd.fi.bcm.common.enums.RangeEnum;

/**
 * A member (or custom property value) with the range it is taken with, as ranges of templates,
 * distributions and schemes are stored.
 */
public class MembRangeItem extends MembBaseItem {

    private static final long serialVersionUID = 1L;

    public MembRangeItem(String entity, Object id, String number, RangeEnum range, boolean isCustom, Object modelId) {
        super(entity, id, null, number, range, isCustom, modelId);
    }

    public MembRangeItem(String entity, Object id, String number, int range, boolean isCustom, Object modelId) {
        super(entity, id, null, number, range, isCustom, modelId);
    }

    public MembRangeItem(String entity, Object id, String longnumber, String number, RangeEnum range, boolean isCustom, Object modelId) {
        super(entity, id, longnumber, number, range, isCustom, modelId);
    }

    public MembRangeItem(String entity, Object id, String longnumber, String number, int range, boolean isCustom, Object modelId) {
        super(entity, id, longnumber, number, range, isCustom, modelId);
    }
}
