/*
 * Runs the consolidation pass for a single org node. It returns early when the flow is submitted,
 * the period is archived, or the node is flagged to skip merging. In single-calculation mode it
 * first runs the adjustment rule types against the node's PC member. It then computes report and
 * contribution data and finally runs aggregation rules. genRunScriptScope limits scripts to the
 * context's year, period and scenario plus the node's consolidation currency.
 */
package kd.fi.bcm.business.allinone.service.csl;

import java.util.Arrays;

import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * AllInOne合并计算
 *
 */
public class DetailOrgCslExecuteService extends AbstractCslExecuteService {


    public DetailOrgCslExecuteService(OrgNode orgNode) {
        super(orgNode);
    }

    @Override
    protected void doExecuteService() {
        if (status.getFlow().isSubmit() || status.getArchive().isArchive()) {//提交或归档后跳过所有计算
            return;
        }
        if (_orgNode.isSkipMerge()) {//不参与合并
            return;
        }
        logger.startWatch();
        //单次计算时执行调整类规则
        if (_ctx.isSingleCalc()) {
            // These adjustment rules run before calculateRpt, so their results are in place when
            // the report and contribution steps execute.
            getBizRuleExecuteService().executeRule(Arrays.asList("ADJ", "CADJ", "EJE", "CCADJ"), _orgNode.getPC());
        }

        calculateRpt();
        calculateContribution();
        //如果是单次计算时需要计算所有维度
        if (_ctx.isSingleCalc()) {
            // Single calculation aggregates over every dimension from getAggDims. Otherwise
            // aggregation runs only when the model has an audit-trail dimension, and then over
            // getNormalAggDims(true, ...). With neither condition, no aggregation runs.
            executeAggRule(getAggDims(_ctx.getModel().number), addSpecialDimensionScope());
        } else if (MemberReader.isExistAuditTrailDimension(_ctx.getModel().number)) {//计算审计轨迹条件维度
            executeAggRule(getNormalAggDims(true, _ctx.getModel().number), addSpecialDimensionScope());
        }
        logger.infoEnd(String.format("组织[%s]执行[doExecuteService]耗时", _orgNode.getNumber()));
    }




    @Override
    protected ScopeBuilder genRunScriptScope() {
        // A new scope is built on each call, so nothing is carried over between executions.
        ScopeBuilder ss = new ScopeBuilder();
        ss.addDimensionScope(PresetConstant.FY_DIM, _ctx.getFy().number);
        ss.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
        ss.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
        ss.addDimensionScope(PresetConstant.CURRENCY_DIM, _orgNode.getCslCurrency());
        return ss;
    }
}
