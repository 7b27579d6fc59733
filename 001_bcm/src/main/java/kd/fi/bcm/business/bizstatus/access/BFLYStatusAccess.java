/*
 * Flags cells whose change type is BFLY, with the outcome depending on the model's CM001 boolean
 * parameter, the process member, and whether the cell's translated currency matches the entity's
 * own currency. The parameter is read once in doPrePareData, and every cell check depends on it.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 译币异动
 **/
public class BFLYStatusAccess extends AbstractBizStatusAccess {

    /**
     * 参数 CM001 的值
     */
    private boolean canEdit;

    public BFLYStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.BLFYControl.getCode();
    }

    @Override
    protected void doPrePareData() {
        // Before this runs, canEdit is still false, so every BFLY cell would be flagged.
        canEdit = ConfigServiceHelper.getBoolParam(getModelId(), "CM001");
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {

        String changeType = comb.get(DimTypesEnum.CHANGETYPE.getNumber());
        String process = comb.get(DimTypesEnum.PROCESS.getNumber());
        String currency = comb.get(DimTypesEnum.CURRENCY.getNumber());
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(this._ctx.getQueryCommandInfo().getModelNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
        // The currency is replaced by the second element returned from the translation, and that
        // value is what gets compared with the entity's own currency.
        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgNode.getId(), process, currency, 0L, 0L);
        currency = pair.p2;
        // Example: change type BFLY, process IRpt, and a translated currency equal to the entity's
        // currency gives true whatever CM001 holds.
        if ("BFLY" .equals(changeType) && "IRpt" .equals(process) && currency.equals(orgNode.getCurrency())) {
            return true;
        }
        // For other BFLY cells, CM001 false flags the cell; with CM001 true, only the IRpt and
        // own-currency case checked above returns true. Cells with any other change type return
        // false.
        if ("BFLY" .equals(changeType)) {
            if (!canEdit) {
                return true;
            } else if (canEdit) {
                if (!"IRpt" .equals(process)) {
                    return false;
                } else {
                    if ("IRpt" .equals(process) && currency.equals(orgNode.getCurrency())) {
                        return true;
                    }
                    return false;
                }
            }
        }

        return false;
    }

}
