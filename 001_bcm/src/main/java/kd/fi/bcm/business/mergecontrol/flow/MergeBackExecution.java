/*
 * Sends merge flow tasks back for the chosen organisations, acting on either the EC or the PC
 * status record as picked by the isEc entry of the context data map. It overrides sortGroup, init,
 * check and submit, and uses inherited ctx, sortOrg, checkedList, dealOrgNumber, taskMap,
 * mcDataMap and mergeService. init loads merge data and the current flow tasks keyed by status
 * record id. check filters sortOrg into checkedList through currency, duplicate, permission,
 * archive, task-state and parent-step rules. submit moves each status record back to its previous
 * task and writes a new BACK task row, with both writes in one transaction.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.serviceHelper.FlowStepServiceHelper;
import kd.fi.bcm.business.serviceHelper.MergeStatusHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * @Description 打回执行
 */

public class MergeBackExecution extends AbstractMergeFlowExecution {

    /**
     * Copies the inherited grouping into a TreeMap, so groups are visited in ascending integer key
     * order whatever the order of the source map.
     */
    @Override
    protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
        Map<Integer, List<DynamicObject>> orgGroup = super.getOrgGroup();
        return new TreeMap<>(orgGroup);

    }

    @Override
    protected void init() {
        // 获取当前组织的合并状态及其流程任务
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        Map<String, Object> resultMap = ctx.getDataMap();
        // The value "EC" selects the EC record; any other value, including null, selects the PC
        // record. check and submit apply the same rule, so all three must agree on the side.
        String ecOrPc = (String) resultMap.get("isEc");
        List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        mcDataMap = MergeStatusService.getInstance().batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds);
        Set<Long> taskIds = new HashSet<>(orgIds.size());
        mcDataMap.forEach((o, m) -> {
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = m.getEcData();
            } else {
                mcData = m.getPcData();
            }
            // Organisations without a record on the chosen side, or whose task id is 0, add no
            // task to load.
            if (mcData != null) {
                long taskId = mcData.getLong("flowtask.id");
                if (taskId != 0) {
                    taskIds.add(taskId);
                }
            }
        });
        DynamicObjectCollection flowTasks = FlowStepServiceHelper.getFlowTasks(taskIds);
        // Keyed by bizid, the status record id, which is also what submit writes into bizid.
        // Collectors.toMap throws if two loaded tasks share a bizid.
        taskMap = flowTasks.stream().collect(Collectors.toMap(t -> t.getLong("bizid"), t -> t));
    }

    @Override
    public ResultBox check() {
        ResultBox result = ResultBox.of();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        // 为空直接提示
        if (sortOrg.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
        // Evaluated on sortOrg as prepared before init, so a non-leaf anywhere in it together with
        // more than one selected organisation stops the whole check.
        boolean isNotLeaf = sortOrg.stream().anyMatch(o -> !o.getBoolean("isleaf"));
        if (isNotLeaf && ctx.getOrgList().size() > 1) {
            result.addError(MergeMessage.ONLY_ONE.getText());
            return result;
        }
        long modelId = ctx.getModelId();
        DynamicObject flowStep = ctx.getFlowStep();
        int stepSort = flowStep.getInt("sort");
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");
        // 重新过滤
        checkedList = new ArrayList<>(sortOrg.size());

        for (DynamicObject org : sortOrg) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String ecCurrency = orgNode.getCurrency();
            String pcCurrency = null;
            if (orgNode.getParent() != null) {
                pcCurrency = orgNode.getParent().getCurrency();
            }
            // 本位币与父级币种相同、且选择的是pc打回，提示
            if (Objects.equals(ecCurrency, pcCurrency) && "PC".equals(ecOrPc)) {
                result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                continue;
            }
            MergeData mergeData = mcDataMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }
            // The de-duplication key joins number and the currency of the chosen side, for example
            // A01|CNY. The set is not created or cleared in this method.
            String orgAndCurrency;
            // 判断组织编码+币种是否重复
            if ("EC".equals(ecOrPc)) {
                orgAndCurrency = orgNumber + '|' + ecCurrency;
            } else {
                orgAndCurrency = orgNumber + '|' + pcCurrency;
            }
            if (!dealOrgNumber.add(orgAndCurrency)) {
                continue;
            }
            // 任务不存在
            if (mcData == null) {
                result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                continue;
            }
            // 步骤权限校验
            if (mergeService.checkUserLevel(modelId, RequestContext.get().getCurrUserId(), stepSort, orgId)) {
                result.add(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
                continue;
            }
            // 归档状态校验
            if (mcStatus.getArchive().isArchive()) {
                result.add(String.format(MergeMessage.HAS_ARCHIVE.getText(), orgNumber));
                continue;
            }
            // 校验当前流程任务是否允许打回
            long bizId = mcData.getLong("id");
            DynamicObject curTask = taskMap.get(bizId);
            // With no current flow task, only flow status C or B may continue; every other status
            // is reported as no task.
            if (curTask == null) {
                String flowStatus = mcData.getString("flowstatus");
                // 没有流程任务时，仅状态C、B允许继续打回，否则按照没有任务的提示进行处理
                if (!"C".equals(flowStatus) && !"B".equals(flowStatus)) {
                    result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                    continue;
                }
            } else {
                // 任务处于开始步骤,没法打回，提示已处理中
                if (FlowStepTypeEnum.START.getValue().equals(curTask.getString("flowstep.steptype"))) {
                    result.add(String.format(MergeMessage.HAS_PROCESSING.getText(), orgNumber));
                    continue;
                }
            }
            if ("EC".equals(ecOrPc)) {
                // 折后已提交则不能操作折前
                if (mcStatus.getConvertFlow().isSubmit()) {
                    result.add(String.format(MergeMessage.HAS_PCCOMMIT.getText(), orgNumber));
                    continue;
                }
                // 打回之前判断父级的所处操作步骤,如果父级在当前步骤的下一级或之后，不允许打回
                if (orgNode.getParent() != null) {
                    Long parentId = orgNode.getParent().getId();
                    String parentNumber = orgNode.getParent().getNumber();
                    // A parent numbered Entity is treated as the top of the tree and skips the
                    // step comparison.
                    if (!"Entity".equals(parentNumber)) {
                        // Both sorts default to 0 when a task is missing, so a parent without a
                        // task gives parStep 0 and never blocks.
                        int parStep = 0;
                        int lastStep = 0;
                        MergeData pmcData = MergeStatusService.getInstance().getMergeData(modelId, scenarioId, yearId, periodId, parentId);
                        if (pmcData != null && pmcData.getEcData() != null) {
                            DynamicObject parTask = FlowStepServiceHelper.getFlowTask(pmcData.getEcData().getLong("flowtask.id"));
                            if (parTask != null) {
                                parStep = parTask.getInt("flowstep.sort");
                            }
                        }
                        long lastTaskId = mcData.getLong("flowtask.lasttask.id");
                        DynamicObject lastTask = FlowStepServiceHelper.getFlowTask(lastTaskId);
                        if (lastTask != null) {
                            lastStep = lastTask.getInt("flowstep.sort");
                        }
                        // For example, a parent whose current task is at step sort 3 and a last
                        // task at sort 2 gives 2 < 3, so the send-back is rejected. A last task at
                        // sort 3 or higher passes.
                        if (lastStep < parStep) {   // 退回步骤不小于父级所处步骤
                            result.add(String.format(MergeMessage.CANT_LOW.getText(), orgNumber));
                            continue;
                        }
                    }
                }
            }
            if ("PC".equals(ecOrPc) && orgNode.getParent() != null) {
                Long parentId = orgNode.getParent().getId();
                String parentNumber = orgNode.getParent().getNumber();
                if (!"Entity".equals(parentNumber)) {
                    // Cached per thread by parent id, so siblings sharing a parent load its status
                    // only once during this check.
                    McStatus parentMc = ThreadCache.get(parentId, () -> MergeStatusHelper.getMcStatus(modelId, scenarioId, yearId, periodId, parentId));
                    // 父节点已经被提交了，不能执行打回
                    if (parentMc.getFlow().isSubmit()) {
                        result.add(String.format(MergeMessage.PARENT_HASSUBMIT.getText(), parentNumber, orgNumber));
                        continue;
                    }

                }
            }
            // Only organisations that passed every rule above reach submit.
            checkedList.add(org);
        }
        return result;
    }


    @Override
    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        long stepId = ctx.getFlowStep().getLong("id");
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");
        String opinion = (String) resultMap.get("opinion");
        List<DynamicObject> taskList = new ArrayList<>(checkedList.size());
        List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
        for (DynamicObject dyn : checkedList) {
            long memberId = dyn.getLong("id");
            // A new global id for the BACK task row created below.
            long taskId = GlobalIdUtil.genGlobalLongId();
            MergeData mergeData = mcDataMap.get(memberId);
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }
            long curTaskId = mcData.getLong("flowtask.id");
            long curStepId = mcData.getLong("flowtask.flowstep.id");
            long lastTaskId = mcData.getLong("flowtask.lasttask.id");
            // lastOpType is derived from the previous task. With no previous task id it is B. If
            // the previous step type is COMMIT it becomes the COMMIT code, if it is NOMAL it
            // becomes the APPR code, and any other type gives B. An id whose task is not found
            // leaves it as the empty initial value.
            String lastOpType = "";
            if (lastTaskId != 0) {
                DynamicObject lastTask = FlowStepServiceHelper.getFlowTask(lastTaskId);
                if (lastTask != null) {
                    String stepType = lastTask.getString("flowstep.steptype");
                    if (FlowStepTypeEnum.COMMIT.getValue().equals(stepType)) {
                        lastOpType = StageOpTypeEnum.COMMIT.getCode();
                    } else if (FlowStepTypeEnum.NOMAL.getValue().equals(stepType)) {
                        lastOpType = StageOpTypeEnum.APPR.getCode();
                    } else {
                        lastOpType = "B";
                    }
                }
            } else {
                lastOpType = "B";
            }
            // 更新mergestatus中的数据，更新上一次的任务，上一次的步骤类型
            mcData.set("flowtask", lastTaskId);
            mcData.set("flowstatus", lastOpType);
            mcList.add(mcData);
            // 进行流程任务的保存
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bcm_flowtask");
            task.set("id", taskId);
            task.set("bizid", mcData.getLong("id"));// 企业合并状态表的ID
            task.set("flowstep", stepId);
            task.set("laststep", curStepId);
            task.set("lasttask", curTaskId);
            task.set("action", StageOpTypeEnum.BACK.getCode());
            task.set("actor", UserServiceHelper.getCurrentUserId());
            task.set("finishtime", TimeServiceHelper.now());
            task.set("opinion", opinion);
            task.set("traceid", RequestContext.get().getTraceId());
            taskList.add(task);
        }
        // The status updates and the new task rows are written in one transaction. An exception
        // rolls back both and is reported as an error text.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(taskList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.toString());
            }
        }
        return result;
    }
}
