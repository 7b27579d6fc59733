package kd.fi.bcm.business.permission.power;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;

/**
 * Whether the current user is a power user of a model: one with the model's root permission, who may do
 * what the flow status would otherwise forbid.
 */
public class PowerUserServiceHelper {

    /** Remembered for the current thread. */
    public static boolean isPowerUserThreadCache(long modelId) {
        String key = "bcm_poweruser_" + RequestContext.get().getCurrUserId() + "_" + modelId;
        return Boolean.TRUE.equals(ThreadCache.get(key, () -> MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId))));
    }
}
