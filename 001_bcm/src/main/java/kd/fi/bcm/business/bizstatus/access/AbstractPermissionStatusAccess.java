package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.permission.cache.MemPermClassCacheManager;
import kd.fi.bcm.business.permission.cache.MembPermCacheManager;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * Base of the checks on the user's member permissions: the fixed members are folded in once, each
 * cell then folds its cross members into a copy. Users with the model's root permission are not
 * controlled.
 */
public abstract class AbstractPermissionStatusAccess extends AbstractBizStatusAccess {

    protected boolean unControl;
    protected PermTypePack pack;
    private MembPermCacheManager permMng;
    private MemPermClassCacheManager permClass;

    public AbstractPermissionStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        long modelId = getModelId();
        unControl = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(modelId));
        if (unControl) {
            return;
        }
        permMng = new MembPermCacheManager(modelId);
        permClass = new MemPermClassCacheManager(modelId);
        pack = new PermTypePack();
        pack.permType = PermEnum.READWRITE;
        cycleComparedPermType(getFixDimension(), pack);
    }

    /**
     * Folds each dimension's member into the pack: no permission on any member ends it; else the
     * stricter of what is left and the member's control or class permission (or, with neither,
     * its default permission) remains.
     */
    protected void cycleComparedPermType(Map<String, String> dimMembers, PermTypePack remainPack) {
        for (Map.Entry<String, String> e : dimMembers.entrySet()) {
            if (PermEnum.NOPERM == remainPack.permType) {
                return;
            }
            String dimNum = e.getKey();
            String memNum = e.getValue();
            PermEnum memPerm = permMng.getMemPermControlTypeAllowNull(dimNum, memNum);
            if (PermEnum.NOPERM == memPerm) {
                remainPack.permType = PermEnum.NOPERM;
                continue;
            }
            PermEnum classPerm = permClass.getMemPermClassType(dimNum, memNum);
            PermEnum memberPerm;
            if (memPerm == null && classPerm == null) {
                memberPerm = permMng.getMemDefaultPermType(dimNum, memNum);
            } else if (classPerm == null) {
                memberPerm = memPerm;
            } else if (memPerm == null) {
                memberPerm = classPerm;
            } else {
                memberPerm = comparedPerm(memPerm, classPerm);
            }
            remainPack.permType = comparedPerm(remainPack.permType, memberPerm);
        }
    }

    /** The one of the two with the larger value (the stricter); on a tie the second. */
    private static PermEnum comparedPerm(PermEnum src, PermEnum target) {
        return src.getValue() - target.getValue() > 0 ? src : target;
    }
}
