/*
 * Locks a cell when the user's permission on its members comes out as exactly READONLY. A NOPERM
 * result does not lock here, and users with root permission are never locked.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * 成员权限只读控制：用户对单元格成员只有只读权限时锁定
 */
public class PermissionBizAccess extends AbstractPermissionStatusAccess {

    public PermissionBizAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode();
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        if (unControl) {
            return false;
        }
        // Each cell folds its cross members into a copy, so the shared pack keeps only the
        // fixed-member result.
        PermTypePack tempPack = this.pack.copyPack();
        cycleComparedPermType(comb, tempPack);
        return PermEnum.READONLY == tempPack.permType;
    }
}
