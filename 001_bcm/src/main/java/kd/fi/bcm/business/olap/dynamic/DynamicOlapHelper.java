package kd.fi.bcm.business.olap.dynamic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.LocalCacheHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Dynamic calculation of a model's cube (parameter CM006): the cached switch, and which members may sit
 * under a dynamically calculated one.
 */
public class DynamicOlapHelper {

    /** Resets the cached CM006 switch of the model (number looked up when not given). */
    public static void setDynamicModel(long modelId, String modelNumber, boolean isDynamic) {
        ConfigServiceHelper.cacheIt(modelId, "CM006", isDynamic);
        String number = modelNumber == null ? MemberReader.findModelNumberById(modelId) : modelNumber;
        LocalCacheHelper.put(ConfigServiceHelper.class.getSimpleName() + "getBoolParam_" + number + "CM006", isDynamic);
    }

    /** Under a dynamically calculated member only members that add, subtract or are skipped may be pasted. */
    public static boolean checkCanPaste(DynamicObject target, DynamicObject member) {
        if (target == null || member == null || !StorageTypeEnum.DYNAMIC.index.equals(target.getString("storagetype"))) {
            return true;
        }
        String aggoprt = member.getString("aggoprt");
        for (AggOprtEnum oprt : AggOprtEnum.values()) {
            if (oprt.getName().equals(aggoprt)) {
                return true;
            }
        }
        return false;
    }
}
