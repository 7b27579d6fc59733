/*
 * Runs the background merge for one organization node. It sets up the context, then sums first and
 * offsets second, unless the flow status is already submitted. Any exception is logged instead of
 * rethrown, and the elapsed time is logged with the org number and template number.
 */
package kd.fi.bcm.business.allinone.service.report;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.UnitOrgCslExecuteService;

/**
 * 后台合并汇总 服务
 */
public class ReportMergeExecuteService extends UnitOrgCslExecuteService {

    public ReportMergeExecuteService(OrgNode orgNode) {
        super(orgNode);
    }

    @Override
    public void executeService(ExecuteContext ctx) {
        logger.startWatch();
        _ctx = ctx;
        initEnv();
        try {
            // When this is skipped, afterExecuteService and the timing log still run, because they
            // sit in the finally block and after the try.
            if (!willSkipExecuteService()) {
                beforeExecuteService();
                doExecuteService();
            }
        } catch (Exception e) {
            // A failure in either the sum or the offset step ends here, so the caller of
            // executeService never sees it.
            logger.error("ReportMergeByTemplate Error:", e);
        } finally {
            afterExecuteService();
        }
        logger.infoEnd(String.format("组织[%s]模板[%s]执行合并汇总耗时", _ctx.getOrg().number, _ctx.getTemplateNumber()));
    }

    @Override
    protected void doExecuteService() {
        //先执行汇总
        doSum();
        //再执行抵消
        doCsl();
    }

    @Override
    protected boolean willSkipExecuteService() {
        // A submitted flow turns the run into a no-op, so submitted data is neither summed nor
        // offset again.
        return status.getFlow().isSubmit();
    }

    @Override
    protected void beforeExecuteService() {
    }

    @Override
    protected void afterExecuteService() {
    }

}
