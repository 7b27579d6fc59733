/*
 * Runs the scheduled southbound data integration. It reads the plan parameters, checks execute
 * permission and sets the year/period context. It then expands the organisation range to entity
 * ids and collects the selected scheme ids and target collect statuses. All of these are passed to
 * IntegrateServiceHelper.doCollect for the plan's scenario, year and period.
 */
package kd.fi.bcm.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.integrationnew.servicehelper.IntegrateServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

/***
 * @description 定时执行任务, 执行南向集成
 */
public class DataIntegrationOperator  extends Operator {

    @Override
    public boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        // 获取模型 周期参数
        DynamicObject param = getExecParams(operator);
        // 校验集成执行权限
        checkPermission(getModelId(), DispatchParamKeyConstant.PERMISSION_ENTITY_DATA_INTEGRATION,
                DispatchParamKeyConstant.PERMISSION_ITEM_EXECUTE_INTEGRATION);
        // 设置附属信息 年，期间，场景，模型
        calYearAndPeriod(param);

        String entityJson = param.getString(DispatchParamKeyConstant.entity);
        // 根据范围组装具体维度成员
        List<Long> entityIds = new ArrayList<>(toBaseId("bcm_entitymembertree", getEntitySet(entityJson)));

        // With no organisations the task returns false without a warning. Missing schemes, by
        // contrast, return true with a warning.
        if(CollectionUtils.isEmpty(entityIds))
            return false;

        List<Long> schemeIds = new ArrayList<>();
        DynamicObjectCollection schemes = param.getDynamicObjectCollection(DispatchParamKeyConstant.isscheme);
        if (!schemes.isEmpty()) {
            // Each scheme row carries its base-data id under "fbasedataid.id".
            for (DynamicObject dyn : schemes)
                schemeIds.add(dyn.getLong("fbasedataid.id"));
        }
        if (schemeIds.isEmpty()) {
            getWarningMsg().add(ResManager.loadKDString("集成方案不能为空。", "DataIntegrationOperator_1", "fi-bcm-business",
                    new Object[0]));
            return true;
        }
        Set<String> tarCollectStatus = new HashSet<>(16);
        // 获取目标集成状态

        String collectStatusStr = param.getString(DispatchParamKeyConstant.collectstatus);
        // collectstatus is a comma-separated list. For example, "a,b" adds both values, while a
        // null or empty string leaves the set empty.
        if (!StringUtil.isEmptyString(collectStatusStr)) {
            tarCollectStatus.addAll(Arrays.asList(collectStatusStr.split(",")));
        }

        IntegrateServiceHelper.doCollect(true, getModelId(), entityIds, getScenarioId(), getYearId(), getPeriodId(),
                schemeIds, tarCollectStatus);
        return true;
    }



}
