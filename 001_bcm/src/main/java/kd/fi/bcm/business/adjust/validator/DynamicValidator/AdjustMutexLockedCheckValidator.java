/*
 * Claims a mutual-exclusion lock on each adjustment entry before an operation, doing all of its
 * work in beforeValidate. Entries that already hold a lock are left out of the request, and the
 * rest are locked in one batch. Each id that got a lock is stored in the context under the
 * "successMutex" user object.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;

public class AdjustMutexLockedCheckValidator extends AbstractValidator {
    /**
     * When true, an existing lock is reported even if the current user holds it; when false, the
     * user's own lock drops the entry without a message. The no-argument constructor uses true.
     */
    private final boolean isCheckOwner;

    public AdjustMutexLockedCheckValidator(){
        this(true);
    }
    public AdjustMutexLockedCheckValidator(boolean isCheckOwner){
        this.isCheckOwner = isCheckOwner;
    }

    @Override
    protected void beforeValidate(){
        super.beforeValidate();
        // 校验是否被锁，过滤被锁定的分录
        Map<String, DynamicObject> groupDyMap = getAdjustDys().stream().filter(p -> {
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(p.getString("id"), "bcm_rptadjust", "adjustdata");
            if (lockInfo != null) {

                // In both cases a locked entry returns false below, so it is never requested
                // again.
                if (isCheckOwner || !RequestContext.getOrCreate().getUserId().equals(lockInfo.get("userid"))) {
                    addErrorMessage(p, String.format("%1$s%2$s%3$s",
                            ResManager.loadKDString("已被", "AbstractAdjustOperation_2", "fi-bcm-business", new Object[0]),
                            UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")),
                            ResManager.loadKDString("锁定，如需修改请到系统管理-网络互斥中解锁。", "AbstractAdjustOperation_3", "fi-bcm-business", new Object[0])));
                }
                return false;
            }
            return true;
        }).collect(Collectors.toMap(p -> p.getString("id"), p -> p));

        // Every entry left in groupDyMap goes into one batch request, and each result flags
        // whether that id got its lock.
        Map<String, Boolean> mutexMap = MutexServiceHelper.batchRequest(groupDyMap.keySet(), "bcm_rptadjust", "adjustdata");
        // 记录加锁失败的分录，并收集成功加锁的分录
        mutexMap.forEach((key, value) -> {
            if (value) {
                getCtx().addUserObject("successMutex", key);
            } else {
                // groupDyMap maps the id back to its entry, so the error is attached to the entry
                // whose lock failed.
                addErrorMessage(groupDyMap.get(key), ResManager.loadKDString("申请互斥锁失败", "AdjustMutexLockedCheckValidator_1", "fi-bcm-business", new Object[0]));
            }
        });
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {}

    @Override
    protected String getValidatorKey() {
        return "mutexLocked#AbstractSpreadValidator";
    }
}
