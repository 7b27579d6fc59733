/*
 * Runs a consolidation merge as one step of a schedule plan. It reads the step's execution
 * parameters and checks the merge permission, then resolves model, scenario, year, period and the
 * merge organization into a FixedItem. It builds a MergeCondition from the parameter radio groups
 * and calls MergeControlHelper.execMerge. A missing org id throws KDBizException. A filtered-out
 * org, an org that cannot be loaded, or a non-empty merge message instead returns false with a
 * warning, which the calling plan uses as the step's log text.
 */
package kd.fi.bcm.task;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * @Description 合并执行
 **/
public class IntelligentMergeOperator extends Operator {

    @Override
    public boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        DynamicObject param = getExecParams(operator);//执行参数

        // 校验执行权限
        checkPermission(getModelId(), "bcm_mergecontrol", "13X5UC=DY6XF");
        // Called ahead of the year and period loads below, which read getYearId and getPeriodId.
        calYearAndPeriod(param);

        DynamicObject model = getDynamicObject(getModelId(), "bcm_model");
        DynamicObject scenario = getDynamicObject(getScenarioId(), "bcm_scenemembertree");
        DynamicObject year = getDynamicObject(getYearId(), "bcm_fymembertree");
        DynamicObject period = getDynamicObject(getPeriodId(), "bcm_periodmembertree");
        Long orgId = AdjustmentServiceHelper.transformDimid(param, "mergeentity");
        // Zero is treated like null. The exception propagates to the plan loop, which logs it as a
        // failed step.
        if (orgId == null || orgId == 0) {
            throw new KDBizException(ResManager.loadKDString("组织成员不存在", "IntelligentSchedulePlan_6", "fi-bcm-business", new Object[0]));
        }
        Set<Long> orgList = new HashSet<>(1);
        orgList.add(orgId);
        // The set is checked only after both filters run. If they leave it empty, nothing is left
        // to merge and the step returns false rather than throwing.
        dealNoPermOrg(orgList);//组织过滤了数据权限,这里也过滤下
        getEffectiveEntity(orgList);
        if (orgList.isEmpty()) {
            getWarningMsg().add(ResManager.loadKDString("无可执行组织。", "IntelligentSchedulePlan_11", "fi-bcm-business", new Object[0]));
            return false;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree", "id,number");
        if (org == null) {
            getWarningMsg().add(ResManager.loadKDString("组织不存在。", "IntelligentSchedulePlan_12", "fi-bcm-business", new Object[0]));
            return false;
        }
        // Model, scenario, year, period and org each become an id plus number pair, so the merge
        // runs for exactly this single-org combination.
        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(model.getLong("id"), model.getString("number")),
                SimpleItem.newOne(scenario.getLong("id"), scenario.getString("number")),
                SimpleItem.newOne(year.getLong("id"), year.getString("number")),
                SimpleItem.newOne(period.getLong("id"), period.getString("number")),
                SimpleItem.newOne(org.getLong("id"), org.getString("number")));

        fixedItem.setOrg(SimpleItem.newOne(org.getLong("id"),
                org.getString("number")));
        MergeCondition mergeCondition = getMergeCondition(param);
        ResultBox result = MergeControlHelper.execMerge(fixedItem, mergeCondition);
        String errorMsg = result.getMessageText();
        // Any non-empty message text is treated as failure. Only an empty one lets the step return
        // true.
        if (StringUtils.isNotEmpty(errorMsg)) {
            getWarningMsg().add(errorMsg);
            return false;
        }
        return true;
    }

    /**
     * 合并参数
     *
     * @param param 执行参数实体
     * @return 合并条件
     */
    private MergeCondition getMergeCondition(DynamicObject param) {
        // Each setting is the integer chosen in a radio group of the parameter entity, copied as
        // is without range checks.
        MergeCondition mergeCondition = new MergeCondition();
        mergeCondition.setMergeCondition(param.getInt("mergeradiogroup"));
        mergeCondition.setPcRuleCondition(param.getInt("pcradiogroup"));
        mergeCondition.setEcRuleCondition(param.getInt("ecradiogroup"));
        mergeCondition.setInterCheckCondition(param.getInt("chkradiogroup"));
        mergeCondition.setInvElimCondition(param.getInt("rightoffsetgroup"));
        return mergeCondition;
    }

}
