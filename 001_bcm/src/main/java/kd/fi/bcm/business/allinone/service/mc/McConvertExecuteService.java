/*
 * Runs the conversion (PC) step for one organization. Outside csl-in-one it marks the PC record
 * "Z" and, when needed, first runs a full McCalculateExecuteService on the same context.
 * Conversion paths are looked up once and kept on the context. With no paths it runs the "IRpt"
 * and "RAdj" rules on the org's PC; otherwise it converts along each path and appends the returned
 * messages to the context. On success outside csl-in-one it marks PC "C", parents "B", and the
 * check status with type "2".
 */
package kd.fi.bcm.business.allinone.service.mc;

import java.util.Arrays;
import java.util.Set;

import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.log.OpItemEnum;

public class McConvertExecuteService extends AbstractMcExecuteService {

    @Override
    protected void beforeExecuteService() {
        //csl in one 自己管理状态
        if (!_ctx.isCslInOne()) {
            // isBegin=true stamps begintime and clears any old endtime.
            updatePcStatus("Z", true);
        }
    }

    @Override
    protected void doExecuteService() {
        // 未选择不强制执行，或者计算状态需要计算时，先执行计算
        if (!_ctx.isSkipPcRule() || status.getCalculate().isNeeded()) {
            // 运行前执行计算
            new McCalculateExecuteService().executeService(_ctx);
        }
        Pair<Long, String> model = Pair.onePair(Long.valueOf(_ctx.getModel().id.toString()), _ctx.getModel().number);
        Pair<Long, String> entity = Pair.onePair(_ctx.getOrg().getId(), _ctx.getOrg().getNumber());
        SimpleItem scenario = _ctx.getScenario();
        Pair<Long, String> scene = Pair.onePair(Long.valueOf(scenario.id.toString()), scenario.number);
        SimpleItem fy1 = _ctx.getFy();
        Pair<Long, String> fy = Pair.onePair(Long.valueOf(fy1.id.toString()), fy1.number);
        SimpleItem period1 = _ctx.getPeriod();
        Pair<Long, String> period = Pair.onePair(Long.valueOf(period1.id.toString()), period1.number);
        // 获取转换方案
        if (_ctx.getNowPaths() == null) {//allin one 已经初始化了转换方案
            PairList<Long, String> cvtPaths = ConvertSchemeServiceHelper.getOrgConvertPath(_ctx.getModel().id, _ctx.getScenario().id,
                    _ctx.getOrg().id, _ctx.getFy().id, period.p1);
            _ctx.setNowPaths(cvtPaths.toList());
        }
        try {
            // A null or empty path list means there is nothing to convert, so the org's own report
            // rules run on its PC member instead.
            if (_ctx.getNowPaths() == null || _ctx.getNowPaths().isEmpty()) {
                SimpleItem fyCtx = _ctx.getFy();
                SimpleItem periodCtx = _ctx.getPeriod();
                // 初始化
                orgNode = OrgNode.genOrgNode(_ctx.getOrg().getId(), (Long) fyCtx.id, periodCtx.id);
                // 执行计算
                getBizRuleExecuteService().executeRule(Arrays.asList("IRpt", "RAdj"), orgNode.getPC());
            } else {
                // 执行转换
                Set<String> msg = ConvertServiceHelper.convertByPath(_ctx.getNowPaths(), model, entity, fy, period, scene, false, !_ctx.isSkipPcRule());
                // 更新错误信息
                _ctx.appendErrorMsg(msg);
            }
        } catch (Exception e) {
            // A caught exception leaves text in logCollector, which blocks the status updates in
            // afterExecuteService and turns the log entry into a failure.
            collectLog(e);
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    protected void afterExecuteService() {
        super.afterExecuteService();
        // These are the same three conditions as the calculate step, except that submission is
        // checked against the PC flow through willSkipExecuteService.
        if (!_ctx.isCslInOne() && !willSkipExecuteService() && logCollector.length() == 0) {
            updatePcStatus("C", false);
            // 更新父节点
            updateParentStatus();
            //更新校验状态
            MergeControlHelper.checkUpChk(false, "2", _ctx.getModel(), _ctx.getOrg(), _ctx.getFy(), _ctx.getPeriod(), _ctx.getScenario(), 0L, OperationLogUtil.buildLogInfo());
        }
    }

    @Override
    protected OrgNode getOrgNode() {
        return orgNode;
    }

    @Override
    protected String operateType() {
        return OpItemEnum.EXEC_CONVERT.getName();
    }

    @Override
    protected boolean willSkipExecuteService() {
        // Execution is treated as skippable once the PC flow is submitted, independent of the EC
        // flow.
        return status.getPcFlow().isSubmit();
    }
}
