package kd.fi.bcm.business.check.helper;

import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckService;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;

public class CheckServiceHelper {

    /**
     * execute check with checkParam
     *
     * @param checkParam checkParam
     * @return CheckResult
     */
    public static CheckResult check(CheckParam checkParam) {
        // The result is read back from the same context, so it is only filled in after execute()
        // has run.
        ICheckContext ctx = new CheckContext(checkParam);
        new CheckService(ctx).execute();
        return ctx.getCheckResult();
    }


    /**
     * execute check
     *
     * @param model            model
     * @param scenario         scenario
     * @param year             year
     * @param period           period
     * @param entity           entity
     * @param currency         currency
     * @return CheckResult
     */
    public static CheckResult check(Pair<Long, String> model, Pair<Long, String> scenario, Pair<Long, String> year,
                                    Pair<Long, String> period, Pair<Long, String> entity, Pair<Long, String> currency) {
        // Model parameter "CM022" decides both the elimination flag and the create type:
        // CHECKADJUST_CREATE when it is true, CHECK_CREATE when it is false.
        boolean isGenerateElim = ConfigServiceHelper.getBoolParam(model.p1, "CM022");
        CheckParam param = new CheckParam(model, scenario, year, period, entity, currency,
                true, isGenerateElim, null, null, null,
                isGenerateElim ? CheckCreateTypeEnum.CHECKADJUST_CREATE : CheckCreateTypeEnum.CHECK_CREATE);
        ICheckContext ctx = new CheckContext(param);
        // Only this overload turns off data status monitoring. The other entry points keep the
        // context's own setting.
        ctx.setNeedMonitorDataStatus(false);
        new CheckService(ctx).execute();
        return ctx.getCheckResult();
    }


    /**
     * execute check with checkContext
     *
     * @param checkContext checkContext
     * @param diffModeEnum diffModeEnum
     * @return CheckResult
     */
    public static CheckResult check(CheckContext checkContext, DiffModeEnum diffModeEnum) {

        // Runs only the diff-mode check, not the full execute(). The result collects in the
        // caller's context, which the caller keeps using.
        new CheckService(checkContext).check(diffModeEnum);
        return checkContext.getCheckResult();
    }
}
