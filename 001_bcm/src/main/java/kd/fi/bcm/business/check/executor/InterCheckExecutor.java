package kd.fi.bcm.business.check.executor;

import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.enums.ElimTypeEnum;

/**
 * Checks intercompany data of one elimination type; without a type it only re-balances existing
 * records.
 */
public class InterCheckExecutor extends AbstractCheckExecutor {

    private final ElimTypeEnum elimType;

    public InterCheckExecutor(ICheckContext ctx) {
        this(ctx, null);
    }

    public InterCheckExecutor(ICheckContext ctx, ElimTypeEnum elimType) {
        super(ctx);
        this.elimType = elimType;
    }

    @Override
    protected ElimTypeEnum getElimType() {
        return elimType != null ? elimType : super.getElimType();
    }
}
