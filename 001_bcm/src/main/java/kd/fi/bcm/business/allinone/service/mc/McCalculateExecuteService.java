/*
 * Runs the EC calculation step for one organization. Unless csl-in-one manages status itself, it
 * first marks the EC record "Z" with a fresh begin time. It builds the org node and stops early if
 * the calculation is already complete and skip-EC-rule is set. Otherwise it runs the "EIRpt" and
 * "ERAdj" rules on the node's EC member and, outside csl-in-one, generates converted data in the
 * org's own currency. afterExecuteService finalizes statuses only when no error was collected.
 */
package kd.fi.bcm.business.allinone.service.mc;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.log.OpItemEnum;

/**
 * 工作流合并计算执行规则
 *
 */
public class McCalculateExecuteService extends AbstractMcExecuteService {

    @Override
    protected void beforeExecuteService() {
        //csl in one 自己管理状态
        if (!_ctx.isCslInOne()) {
            // isBegin=true stamps begintime and clears any old endtime.
            updateEcStatus("Z", true);
        }
    }

    @Override
    protected void doExecuteService() {
        SimpleItem orgCtx = _ctx.getOrg();
        SimpleItem fyCtx = _ctx.getFy();
        SimpleItem periodCtx = _ctx.getPeriod();
        //初始化组织节点
        orgNode = OrgNode.genOrgNode(_ctx.getOrg().id, _ctx.getModel().id, _ctx.getFy().number, _ctx.getPeriod().id, _ctx.getScenario().id);
        // Both conditions must hold. If either skip-EC-rule is unset or the calculate status is
        // not success, the calculation runs.
        if (_ctx.isSkipEcRule() && status.getCalculate().isSuccess()) {
            //勾选【选择不强制执行】配置项后，如果计算状态已经为“已完成”，则跳过执行计算。
            logger.info(String.format("组织[%s]财年[%s]期间[%s]计算状态为已完成,并且选择了“不强制执行”,跳过执行报表计算规则",
                    orgCtx.getNumber(), fyCtx.getNumber(), periodCtx.getNumber()));
            return;
        }
        try {
            //展开直接下级组织节点
            orgNode.extendDirectChildren(_ctx.getModel().id, _ctx.getFy().number, _ctx.getPeriod().id, _ctx.getScenario().id);
            //执行计算规则
            executeBizRule(Lists.newArrayList("EIRpt", "ERAdj"), orgNode.getEC());
            if (!_ctx.isCslInOne()) {//csl in one 不执行此处理
                // The org is reloaded for the context's year and period to get its id, number and
                // currency. orgNode is then rebuilt from that id, replacing the node used for the
                // rules above.
                DynamicObject org = OrgCurrencyServiceHelper.getOrgById(Long.valueOf(orgCtx.id.toString()), Long.valueOf(fyCtx.id.toString()), Long.valueOf(periodCtx.id.toString()));
                orgNode = OrgNode.genOrgNode(Long.valueOf(org.getLong("id")), _ctx.getModel().id, _ctx.getFy().number, _ctx.getPeriod().id, _ctx.getScenario().id);
                SimpleItem modelSI = _ctx.getModel();
                Pair<Long, String> model = Pair.onePair(Long.valueOf(modelSI.id.toString()), modelSI.number);
                Pair<Long, String> entity = Pair.onePair(org.getLong("id"), org.getString("number"));
                SimpleItem tempScenario = _ctx.getScenario();
                Pair<Long, String> scenario = Pair.onePair(Long.valueOf(tempScenario.id.toString()), tempScenario.number);
                SimpleItem tempFy = _ctx.getFy();
                Pair<Long, String> fy = Pair.onePair(Long.valueOf(tempFy.id.toString()), tempFy.number);
                SimpleItem tempPeriod = _ctx.getPeriod();
                Pair<Long, String> period = Pair.onePair(Long.valueOf(tempPeriod.id.toString()), tempPeriod.number);
                // The currency pair comes from the org record's currency field, so the data is
                // generated in the org's own currency.
                Pair<Long, String> currency = Pair.onePair(org.getLong("currency.id"), org.getString("currency.number"));
                ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(model, entity, fy, period, scenario, currency, false);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            collectLog(e);
        }
    }

    @Override
    protected void afterExecuteService() {
        super.afterExecuteService();
        // Status updates run only outside csl-in-one, when the EC flow is not submitted, and when
        // no error was collected. The order is EC "C", conversions "B", parents "B", then the
        // check status with type "1".
        if (!_ctx.isCslInOne() && !willSkipExecuteService() && logCollector.length() == 0) {
            // 已经提交或者执行失败，不处理状态
            updateEcStatus("C", false);
            // 更新转换状态
            updateConvertStatus("B");
            // 更新父节点
            updateParentStatus();
            //更新校验状态
            MergeControlHelper.checkUpChk(false, "1", _ctx.getModel(), _ctx.getOrg(), _ctx.getFy(), _ctx.getPeriod(), _ctx.getScenario(), 0L, OperationLogUtil.buildLogInfo());
        }
    }

    @Override
    protected OrgNode getOrgNode() {
        return orgNode;
    }


    @Override
    protected String operateType() {
        return OpItemEnum.EXEC_CALCULATE.getName();
    }

    @Override
    protected boolean willSkipExecuteService() {
        // Execution is treated as skippable once the EC flow is submitted.
        return status.getFlow().isSubmit();
    }
}
