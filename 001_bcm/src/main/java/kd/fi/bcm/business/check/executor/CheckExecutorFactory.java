package kd.fi.bcm.business.check.executor;

import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.enums.ElimTypeEnum;

/**
 * The executor that checks the templates of one elimination type.
 */
public class CheckExecutorFactory {

    private CheckExecutorFactory() {
    }

    public static ICheckExecutor getExecutor(ICheckContext ctx, ElimTypeEnum elimType) {
        return new InterCheckExecutor(ctx, elimType);
    }
}
