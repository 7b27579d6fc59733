/*
 * Runs one merge-flow stage operation for the plan's organisations. After the permission check it
 * resolves year and period and takes the plan's entity set. When statuses are chosen, it drops
 * organisations whose flow status is not among them and names them in a warning. It then builds
 * the model, scenario, year and period item with the remaining organisations and calls the stage
 * operation with the plan's operation type. A failure message becomes a warning, and the service's
 * success is the result.
 */
package kd.fi.bcm.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 合并流程：对计划范围内、流程状态在所选状态中的组织执行合并流程的阶段操作（提交/审核/驳回）。
 */
public class MergeFlowOperator extends Operator {

    @Override
    protected boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        checkPermission(getModelId(), DispatchParamKeyConstant.PERMISSION_ENTITY_MERGE_CONTROL,
                DispatchParamKeyConstant.PERMISSION_ITEM_MERGE_CONTROL);
        DynamicObject param = getExecParams(operator);
        // Must precede getEntitySet, whose effective-entity filter reads the resolved year and period.
        calYearAndPeriod(param);
        Set<Long> orgIds = getEntitySet(param.getString(DispatchParamKeyConstant.entity));
        String statuses = param.getString(DispatchParamKeyConstant.mergeflowstatus);
        // With no status list or no organisations, nothing is filtered.
        if (StringUtils.isNotEmpty(statuses) && !orgIds.isEmpty()) {
            Set<String> allowed = new HashSet<>(Arrays.asList(statuses.split(",")));
            Map<Long, MergeData> mcData = MergeStatusService.getInstance().batchGetMcData(getModelId(), getScenarioId(),
                    getYearId(), getPeriodId(), orgIds);
            Set<String> skipped = new HashSet<>();
            orgIds.removeIf(orgId -> {
                MergeData data = mcData.get(orgId);
                // An organisation with no merge data or no status counts as the empty status,
                // which is kept only if the list has an empty entry between commas. For example,
                // the list 1,2 keeps status 1 and skips status 3.
                String status = data == null || data.getPcData() == null ? "" : data.getPcData().getString("flowstatus");
                if (allowed.contains(status == null ? "" : status)) {
                    return false;
                }
                // Skipped organisations are named by number, or by id when no entity member is
                // found.
                skipped.add(orgNumber(orgId));
                return true;
            });
            if (!skipped.isEmpty()) {
                getWarningMsg().add(String.format(ResManager.loadKDString("组织%s的合并流程状态不满足执行前状态，未执行。", "MergeFlowOperator_0",
                        FI_BCM_FORMPLUGIN), skipped));
            }
        }
        // Checked after filtering, so a plan whose organisations were all skipped fails here with
        // the skip warning already recorded.
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空", "IntelligentSchedulePlan_6", "fi-bcm-business"));
        }
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(getModelId(), modelNumber),
                SimpleItem.newOne(getScenarioId(), getDynamicObject(getScenarioId(), "bcm_scenemembertree").getString("number")),
                SimpleItem.newOne(getYearId(), getDynamicObject(getYearId(), "bcm_fymembertree").getString("number")),
                SimpleItem.newOne(getPeriodId(), getDynamicObject(getPeriodId(), "bcm_periodmembertree").getString("number")));
        List<SimpleItem> orgs = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            orgs.add(SimpleItem.newOne(orgId, orgNumber(orgId)));
        }
        fixedItem.setOrgList(orgs);
        Map<String, Object> dataMap = new HashMap<>(4);
        // The operation type comes from the plan; the other two entries are fixed values passed as
        // given.
        dataMap.put("stageoptype", param.getString(DispatchParamKeyConstant.optype));
        dataMap.put("includeson", "1");
        dataMap.put("isEc", "PC");
        ResultBox result = MergeControlService.getInstance().stageOp(fixedItem, dataMap);
        if (result.isNotSuccess()) {
            getWarningMsg().add(result.getMessageText());
        }
        return result.isSuccess();
    }

    private String orgNumber(Long orgId) {
        // The model number is looked up again on every call.
        IDNumberTreeNode node = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), orgId);
        return node == null ? String.valueOf(orgId) : node.getNumber();
    }
}
