/*
 * Generates automatic elimination and adjustment entries for one organization node in a batch run
 * and records the outcome in the shared AdjRecordLog. excute first validates the organization.
 * Then, under a distributed lock keyed by model, scenario, year, period and organization number,
 * it runs elimination generation for non-leaf nodes, followed by adjustment generation for every
 * node. Each generator returns a count and optional detail text, which addPairResult folds into
 * tmpLog. excute turns tmpLog into message text and logs either a success, with an optional
 * warning, or an error. msgHandler and tmpLog are never cleared, so a second call to excute would
 * carry over text from the first.
 */
package kd.fi.bcm.business.adjust.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustBatchCreateCommonEntryOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.csl.UnitOrgCslExecuteService;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.PermEnum;

import org.apache.commons.lang3.StringUtils;

public class DetailOrgTask extends AbstractOrgTask{

    /**
     * Message text for this organization, built from checkCanContinue, the tmpLog summary and any
     * caught throwable. It is then prefixed with a header and handed to the log.
     */
    private final StringBuilder msgHandler = new StringBuilder();

    /**
     * The key is the localized format string describing a result, whose %s takes the count. The
     * value holds the summed count and the comma-joined detail text for that key.
     */
    private final Map<String, Pair<Integer, String>> tmpLog = new HashMap<>();

    public DetailOrgTask(AdjustOperationContext ctx, AdjustBatchCreateParam param, IDNumberTreeNode orgNode, AdjRecordLog log) {
        super(ctx, param, orgNode, log);
    }

    /**
     * Runs four checks in order and stops at the first failure, appending its reason to
     * msgHandler. The organization's period must have entry status open, its permission must be
     * exactly read-write, it must not be archived, and its flow status must not be submitted.
     */
    private boolean checkCanContinue() {
        // Path of parent and child numbers joined by "!", used only as the prefix of the period
        // message.
        String orgPath = getOrgNode().getParent().getNumber().concat("!").concat(getOrgNode().getNumber());
        // 自动生成分录需要组织期间开启
        if (!PeriodSettingHelper.checkPeriodStatus(getCtx().getModelId(),
                getOrgNode().getNumber(),
                getCtx().getScenarioId(),
                getCtx().getFyId(),
                getCtx().getPeriodId(),
                "entrystatus")) {
            msgHandler.append(orgPath).append(ResManager.loadKDString("组织期间未开启不能参与生成自动分录", "AdjustBatchOrgTreeNodeThreadExcute_1", "fi-bcm-business", new Object[0]));
            return false;
        }

        // 需要组织可写权限
        if (PermEnum.READWRITE.getValue() !=
                getOrgPerm(getOrgNode().getId())) {
            msgHandler.append(ResManager.loadKDString("组织无权限或者只读不能参与生成自动分录", "AdjustBatchOrgTreeNodeThreadExcute_2",
                    "fi-bcm-business", new Object[0]));
            return false;
        }

        // 需要未归档
        McStatus mc = McStatus.getMcStatus(getCtx().getModelId(), getOrgNode().getId(), getCtx().getScenarioId(), getCtx().getFyId(),
                getCtx().getPeriodId());
        // One McStatus read serves both the archive check and the flow check below.
        if (mc.getArchive().isArchive()) {
            msgHandler.append(ResManager.loadKDString("组织已经归档，不能参与生成自动分录", "AdjustBatchOrgTreeNodeThreadExcute_3", "fi-bcm-business", new Object[0]));
            return false;
        }

        // 智能合并中已提交的组织不能生成自动分录
        if (mc.getFlow().isSubmit()) {
            msgHandler.append(ResManager.loadKDString("组织在智能合并中对应的状态不是处理中，不能参与生成自动分录", "AdjustBatchOrgTreeNodeThreadExcute_4", "fi-bcm-business", new Object[0]));
            return false;
        }

        return true;
    }

    @Override
    public void excute() {
        // An AtomicBoolean is used because the tmpLog forEach lambda below changes the flag, and a
        // lambda can only capture effectively final locals.
        AtomicBoolean isSuccess = new AtomicBoolean(true);
        try {
            isSuccess.set(checkCanContinue());
            if (isSuccess.get()) {
                // Tasks for the same organization, model, scenario, year and period share this
                // key, which is built from numbers rather than ids, so their generation runs one
                // at a time.
                String orgNumLockKey = String.format("/DetailOrgTask/%s/%s/%s/%s/%s", getCtx().getModelNum(), getCtx().getScenariodNum(), getCtx().getFyNum(), getCtx().getPeriodNum(), getOrgNode().getNumber());
                // If the lock is not obtained, nothing is generated and tmpLog stays empty, so the
                // task still ends as a success with no message.
                tryLock(orgNumLockKey, e -> {
                    // Elimination entries are generated only for nodes with children; adjustment
                    // entries run for leaf and non-leaf nodes alike.
                    if (!getOrgNode().isLeaf()) {
                        excuteElimEntryDispatcher();
                    }
                    excuteAdjustDispatcher();
                });

                // For example, an entry (3, "") appends the key formatted with 3. An entry (0,
                // "x") appends the key formatted with 0, then the execution-log text for x, and
                // marks the task failed.
                tmpLog.forEach((logKey, result) -> {
                    if (result.p1 > 0) {
                        msgHandler.append(String.format(logKey, result.p1)).append(",");
                    }

                    // Any non-empty detail text counts as a failure, even when entries were
                    // generated. The zero-count line is added only so the text still shows which
                    // generator it came from.
                    if (StringUtils.isNotEmpty(result.p2)) {
                        if(result.p1 < 1) {
                            msgHandler.append(String.format(logKey, 0)).append(",");
                        }
                        msgHandler.append(String.format(ResManager.loadKDString("执行日志为%s", "AdjustBatchOrgTreeNodeThreadExcute_5", "fi-bcm-business", new Object[0]), result.p2))
                                .append(",");
                        isSuccess.set(false);
                    }
                });
            }
        } catch (Throwable t) {
            // A throwable from the checks, the lock or any generator ends processing. Text already
            // in msgHandler is kept, and the throwable's text is appended after it.
            msgHandler.append(AdjustmentServiceHelper.toString_Adj(t));
            isSuccess.set(false);
        }

        // On success the count rises once per organization, and a non-empty msgHandler becomes a
        // warning. On failure the message always goes to the error list under the number|name
        // header.
        if (isSuccess.get()) {
            getLog().addSuccessCount();
            if (msgHandler.length() > 0) {
                /*
                 * 处理组织执行情况
                 */
                msgHandler.insert(0, String.format(ResManager
                                .loadKDString("%s组织执行情况如下：", "AdjustBatchOrgTreeNodeThreadExcute_6",
                                        "fi-bcm-business", new Object[0]),
                        getOrgNode().getNumber().concat("|").concat(getOrgNode().getName())));
                getLog().addWarningMsg(msgHandler.toString());
            }
        } else {
            /*
             * 处理组织执行情况
             */
            msgHandler.insert(0, String.format(ResManager.loadKDString("%s组织执行情况如下：",
                            "AdjustBatchOrgTreeNodeThreadExcute_6", "fi-bcm-business", new Object[0]),
                    getOrgNode().getNumber().concat("|").concat(getOrgNode().getName())));
            getLog().addErrorMsg(msgHandler.toString());
        }
    }

    /**
     * 处理抵销类
     */
    private void excuteElimEntryDispatcher() {
        // Nothing here runs unless the batch asks for elimination entries.
        if (getParam().isCreateElim()) {
            List<List<String>> elimProcess = UnitOrgCslExecuteService.getUnitGenInvElimProcesses(getCtx().getModelId());
            // Common-paper and investment-template generation run once for each process returned
            // for the model, and their results for all processes add up under the same tmpLog key.
            for (List<String> process : elimProcess) {
                if (getParam().isCommonPaperSelected()) {
                    /*
                    单体选中自动生成抵销分录，且勾选普通分录，如果底稿判定不通过，提示不通过原因
                     */
                    Pair<Integer, String> result = createCommonPaperEntries(1, process);
                    addPairResult(result, ResManager.loadKDString("共生成%s条来源于普通分录底稿的抵销类分录",
                            "AdjustBatchOrgTreeNodeThreadExcute_7", "fi-bcm-business", new Object[0]));
                }
                if (getParam().isInvestTempSelected()) {
                    /*
                    单体选中自动生成抵销分录，且勾选权益抵销模板，如果底稿判定不通过，提示不通过原因
                     */
                    Pair<Integer, String> result = createInvEntries(1, process);
                    addPairResult(result, ResManager.loadKDString("共生成%s条来源于权益抵销模板的抵销类分录",
                            "AdjustBatchOrgTreeNodeThreadExcute_8", "fi-bcm-business", new Object[0]));
                }
            }

            // Equity elimination papers are handled once per organization, outside the process
            // loop. Papers are generated first, then entries are generated from them with a null
            // process.
            if(getParam().isInvSheetPaperSelected()) {
                /*
                单体选中自动生成抵销分录，且勾选权益抵销模板底稿，如果底稿判定不通过，提示不通过原因
                 */
                Pair<Integer, String> paperResult = createInvPaper();
                addPairResult(paperResult, ResManager.loadKDString("共生成%s个抵销底稿",
                        "AdjustBatchOrgTreeNodeThreadExcute_9", "fi-bcm-business", new Object[0]));
                Pair<Integer, String> resultStr = createInvPaperEntries(null);
                addPairResult(resultStr, ResManager.loadKDString("共生成%s个来源于权益抵销底稿模板的抵销类分录",
                        "AdjustBatchOrgTreeNodeThreadExcute_10", "fi-bcm-business", new Object[0]));
            }
        }
    }

    /**
     * 处理调整类
     */
    private void excuteAdjustDispatcher() {
        if (getParam().isCreateAdjust()) {
            // The flag is in the thread cache only while the adjustment generators run, and is
            // removed afterward.
            ThreadCache.put("all_in_one_thread_invest", true);
            if (getParam().isCommonPaperSelected()) {
                /*
                单体选中自动生成调整分录，且勾选普通分录，如果底稿判定不通过，提示不通过原因
                 */
                Pair<Integer, String> result = createCommonPaperEntries(2, null);
                addPairResult(result, ResManager.loadKDString("共生成%s条来源于普通分录底稿的调整类分录",
                        "AdjustBatchOrgTreeNodeThreadExcute_11", "fi-bcm-business", new Object[0]));
            }
            if (getParam().isInvestTempSelected()) {
                /*
                单体选中自动生成调整分录，且勾选权益抵销模板，如果底稿判定不通过，提示不通过原因
                 */
                Pair<Integer, String> result = createInvEntries(2, null);
                addPairResult(result, ResManager.loadKDString("共生成%s条来源于权益抵销模板的调整类分录",
                        "AdjustBatchOrgTreeNodeThreadExcute_12", "fi-bcm-business", new Object[0]));
            }
            ThreadCache.remove("all_in_one_thread_invest");
        }
    }

    private void addPairResult(Pair<Integer, String> result, String key) {
        // Negative counts are treated as 0. For example, an existing (3, "a") merged with (-1,
        // "b") becomes (3, "a,b"). Empty texts are left out of the join, so no stray commas
        // appear.
        int count = Math.max(0, result.p1);
        Pair<Integer, String> tmp = tmpLog.get(key);
        if (tmp == null) {
            tmpLog.put(key, Pair.onePair(count, result.p2));
        } else {
            List<String> reStrList = new ArrayList<>();
            if (StringUtils.isNotEmpty(tmp.p2)) {
                reStrList.add(tmp.p2);
            }
            if (StringUtils.isNotEmpty(result.p2)) {
                reStrList.add(result.p2);
            }
            tmpLog.put(key, Pair.onePair(tmp.p1 + count, String.join(",", reStrList)));
        }
    }

    private Pair<Integer, String> createInvEntries(int elimTemplateType, List<String> process) {
        // The organization's own currency record for this year and period, used in both branches.
        DynamicObject orgDy = OrgCurrencyServiceHelper.getOrgModelAndCurrency(getOrgNode().getId(),
                Long.valueOf(getCtx().getFyId()), Long.valueOf(getCtx().getPeriodId()));
        InvElimGenerateService service;
        // Type 2 (adjustment) builds the service for the parent organization with the parent's
        // currency. This organization is passed as the detail entity with its own currency.
        if (elimTemplateType == 2) {
            DynamicObject unit = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(getOrgNode().getId(),
                    getCtx().getFyId(), getCtx().getPeriodId());
            service = new InvElimGenerateService(
                    getCtx().getModelId(),
                    getCtx().getScenarioId(),
                    getCtx().getFyId(),
                    getCtx().getPeriodId(), getOrgNode().getParent().getId(), getCtx().getCslId(), true)
                    .addUnitCurrency(unit.getString("currency.number"), unit.getLong("currency.id"))
                    .sethandleElimTemplateType(elimTemplateType);
            service.setDetailEntity(Pair.onePair(getOrgNode().getId(), getOrgNode().getNumber()));
            service.setDetailEntityCurrency(Pair.onePair(orgDy.getLong("currency.id"), orgDy.getString("currency.number")));
        } else {
            // Type 1 (elimination) replaces a shared node with its base node, uses the
            // organization's own currency and limits generation to the given process.
            IDNumberTreeNode org = getOrgNode();
            org = org.isShare() ? org.getBaseTreeNode() : org;
            service = new InvElimGenerateService(
                    getCtx().getModelId(),
                    getCtx().getScenarioId(),
                    getCtx().getFyId(),
                    getCtx().getPeriodId(), org.getId(), getCtx().getCslId(), true)
                    .addUnitCurrency(orgDy.getString("currency.number"), orgDy.getLong("currency.id"))
                    .sethandleElimTemplateType(elimTemplateType);
            service.setSpecifiedProcess(process);
        }
        return service.generate();
    }

    private Pair<Integer, String> createInvPaper() {
        // 生成抵销底稿
        IDNumberTreeNode org = getOrgNode();
        InvElimPaperGenerateService paperGenService = new InvElimPaperGenerateService(Long.valueOf(getCtx().getModelId()),
                Long.valueOf(getCtx().getScenarioId()), Long.valueOf(getCtx().getFyId()), Long.valueOf(getCtx().getPeriodId()), org.getId());
        return paperGenService.generatePaper();
    }

    private Pair<Integer, String> createInvPaperEntries(List<String> process) {
        // 根据抵销底稿生成抵销类分录
        IDNumberTreeNode org = getOrgNode();
        InvElimSpreadGenerateService elimGenService = new InvElimSpreadGenerateService(Long.valueOf(getCtx().getModelId()),
                Long.valueOf(getCtx().getScenarioId()), Long.valueOf(getCtx().getFyId()), Long.valueOf(getCtx().getPeriodId()), org.getId());
        elimGenService.setSpecifiedProcess(process);
        Pair<Integer, Set<Long>> result = elimGenService.generate();
        // The generated id set is dropped and the text is null, so this result never marks the
        // task failed.
        return new Pair(result.p1, null);
    }

    private Pair<Integer, String> createCommonPaperEntries(int elimTemplateType, List<String> process) {
        AdjustBatchCreateCommonEntryOperation commonEntryOperation = new AdjustBatchCreateCommonEntryOperation(getCtx(), getOrgNode().getId());
        commonEntryOperation.setElimTemplateType(elimTemplateType);
        // The process restriction applies only to elimination (type 1); for adjustments the
        // process argument is ignored.
        if (elimTemplateType == 1) {
            commonEntryOperation.setSpecifiedProcess(process);
        }
        return commonEntryOperation.generate();
    }
}
