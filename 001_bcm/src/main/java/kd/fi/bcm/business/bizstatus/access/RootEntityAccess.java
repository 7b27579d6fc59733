/*
 * Locks the cells whose entity member is the root, taken here as the member whose number equals
 * the entity dimension's own number.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 组织根节点不能编辑：组织维度为根成员的单元格锁定
 */
public class RootEntityAccess extends AbstractBizStatusAccess {

    public RootEntityAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.RootEntity.getCode();
    }

    @Override
    protected void doPrePareData() {
        // When the entity member returned for the page is the root, stopPreData is called.
        if (DimTypesEnum.ENTITY.getNumber().equals(getMemberNumber(DimTypesEnum.ENTITY.getNumber()))) {
            stopPreData();
        }
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        // A combination with no entity member gives null here and is not locked.
        return DimTypesEnum.ENTITY.getNumber().equals(comb.get(DimTypesEnum.ENTITY.getNumber()));
    }
}
