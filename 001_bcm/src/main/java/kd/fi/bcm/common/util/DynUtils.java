package kd.fi.bcm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynUtils {

    /** The id of the base data the field refers to, 0 when it is empty. */
    public static Long getBaseId(DynamicObject obj, String field) {
        return LongUtil.toLong(obj.get(field));
    }
}
