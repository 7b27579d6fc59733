/*
 * Commits or approves the merge status record of each organization, in either its EC or PC form,
 * which the "isEc" entry selects. Level groups are processed from the highest level number down.
 * For each group, init loads the merge data and the records' current flow tasks. check then runs
 * each organization through permission, archive, status, settlement, check-result and step-order
 * rules, adding a message for each one it skips and collecting the rest in checkedList. submit
 * creates one flow task per collected organization and points its merge record at that task,
 * saving both kinds of record in one transaction.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.FlowStepServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class MergeApproveExecution extends AbstractMergeFlowExecution {

    public static final Log logger = LogFactory.getLog(MergeApproveExecution.class);

    @Override
    protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
        Map<Integer, List<DynamicObject>> orgGroup = super.getOrgGroup();
        // Reversed comparator: groups for levels 1, 2 and 3 are visited as 3, 2, then 1.
        TreeMap<Integer, List<DynamicObject>> treeMap = new TreeMap<>((o1, o2) -> o2 - o1);
        treeMap.putAll(orgGroup);
        return treeMap;
    }

    @Override
    protected void init() {
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");

        List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        mcDataMap = MergeStatusService.getInstance().batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds);

        Set<Long> taskIds = new HashSet<>(orgIds.size());
        mcDataMap.forEach((o, m) -> {
            DynamicObject mcData;
            // Exactly "EC" selects the EC record; any other value, including null, selects the PC
            // record.
            if ("EC".equals(ecOrPc)) {
                mcData = m.getEcData();
            } else {
                mcData = m.getPcData();
            }
            if (mcData != null) {
                long taskId = mcData.getLong("flowtask.id");
                // A task id of 0 means the record has no flow task yet, so nothing is fetched for
                // it.
                if (taskId != 0) {
                    taskIds.add(taskId);
                }
            }
        });

        //get tasks
        DynamicObjectCollection flowTasks = FlowStepServiceHelper.getFlowTasks(taskIds);
        // Keyed by bizid, which submit sets to the merge record's id, so check finds a record's
        // task with mcData.getLong("id"); Collectors.toMap throws IllegalStateException if two
        // tasks share a bizid.
        taskMap = flowTasks.stream().collect(Collectors.toMap(t -> t.getLong("bizid"), t -> t));

    }

    @Override
    protected ResultBox check() {

        ResultBox result = ResultBox.of();

        if (sortOrg.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }

        //non-leaf orgs are only allowed with a single selected org
        boolean isNotLeaf = sortOrg.stream().anyMatch(o -> !o.getBoolean("isleaf"));
        if (isNotLeaf && ctx.getOrgList().size() > 1) {
            result.addError(MergeMessage.ONLY_ONE.getText());
            return result;
        }

        //current step
        DynamicObject flowStep = ctx.getFlowStep();
        if (flowStep == null) {
            result.addError(MergeMessage.NONE_STEP.getText());
            return result;
        }

        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();

        long stepId = flowStep.getLong("id");
        int stepSort = flowStep.getInt("sort");

        Map<String, Object> resultMap = ctx.getDataMap();
        String opType = (String) resultMap.get("stageoptype");
        String ecOrPc = (String) resultMap.get("isEc");

        String yearNum = ctx.getFyNum();
        String periodNum = ctx.getPeriodNum();
        String scenarioNum = ctx.getScenariodNum();

        Set<String> excludeOrgNumbers = new HashSet<>();
        //The checked organization list of CHK
        boolean isCommitCheck = !Boolean.TRUE.equals(resultMap.get("forcecommit"));
        isCommitCheck = isCommitCheck && StageOpTypeEnum.COMMIT.getCode().equals(opType);
        isCommitCheck = isCommitCheck && ConfigServiceHelper.getBoolParam(modelId, "CM004");
        Map<Long, Pair<String, String>> chkResultMap = new HashMap<>();
        if (isCommitCheck) {
            List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            // Maps organization id to a pair; EC checks read p1 and PC checks read p2, and "U" in
            // the relevant slot blocks the organization.
            chkResultMap = mergeService.getChkCheckResult(modelId, scenarioId, yearId, periodId, orgIds, null);
        }

        // Depend on CM018
        boolean isSettleCheck = ConfigServiceHelper.getBoolParam(modelId, "CM018");
        isSettleCheck = isSettleCheck && StageOpTypeEnum.COMMIT.getCode().equals(opType);
        boolean isMonth = "MRpt".equals(scenarioNum)
                && yearNum != null && yearNum.startsWith("FY")
                && periodNum != null && periodNum.startsWith("M_M");
        // The settlement check needs CM018 on, a commit, scenario "MRpt", a year number starting
        // with "FY" and a period number starting with "M_M".
        isSettleCheck = isSettleCheck && isMonth;
        if (isSettleCheck) {
            // Strips the two-character "FY" and three-character "M_M" prefixes, so only the
            // remainders reach the ledger service below.
            yearNum = yearNum.substring(2);
            periodNum = periodNum.substring(3);
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add("number", "=", "CM018");
            qf.add("dentity.isshow", "=", "1");
            DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_checkledgersetting",
                    "number, dentity.num, dentity.rangevalue, dentity.oid",
                    qf.toArray());
            // Each displayed CM018 setting row names an entity and a range; the member numbers in
            // that range are collected and exempted from the settlement check.
            dyc.forEach(p -> {
                Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree", Long.parseLong(p.getString("dentity.oid")),
                        p.getString("dentity.num"), p.getInt("dentity.rangevalue"), String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                excludeOrgNumbers.addAll(entitySet);
            });

        }


        Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        Map<String, DynamicObject> org2Perm = mergeService.getApprPerm(modelId, orgNumbers);

        //The organization that does not involve the merger of the EC calibre
        Set<String> nonMergeOrgs = mergeService.getNonMergeOrgs(modelId, scenarioId, yearId, periodId, orgNumbers);

        // Reset for every group, so submit writes only the current level's passing organizations.
        checkedList = new ArrayList<>(sortOrg.size());

        for (DynamicObject org : sortOrg) {
            long orgId = org.getLong("id");
            long baseOrgId = org.getLong("copyfrom");
            // A copyfrom of 0 means the organization is not a copy; the resulting base id is used
            // for the EC check-result lookup.
            baseOrgId = baseOrgId == 0 ? orgId : baseOrgId;

            String orgNumber = org.getString("number");
            boolean isLeaf = org.getBoolean("isleaf");

            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String ecCurrency = orgNode.getCurrency();

            String pcCurrency = null;
            // A root organization has no parent, so its PC currency stays null.
            if (orgNode.getParent() != null) {
                pcCurrency = orgNode.getParent().getCurrency();
            }

            // A PC request for an organization whose currency equals its parent's has no separate
            // PC record, so it is reported and skipped.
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

            String orgAndCurrency;
            // Example: organization "ORG1" with currency USD gives the key "ORG1|USD".
            if ("EC".equals(ecOrPc))
                orgAndCurrency = orgNumber + '|' + ecCurrency;
            else
                orgAndCurrency = orgNumber + '|' + pcCurrency;

            // Duplicates are skipped silently; the key is recorded before the later checks, so an
            // organization rejected below is still not reconsidered in a later group.
            if (!dealOrgNumber.add(orgAndCurrency)) {
                continue;
            }

            // PC records of organizations outside the EC merge are skipped without a message.
            if ("PC".equals(ecOrPc) && nonMergeOrgs.contains(orgNumber)) {
                continue;
            }

            if (!mergeService.checkApprPerm(org2Perm, orgNumber, stepId)) {
                result.add(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
                continue;
            }

            if (mcStatus.getArchive().isArchive()) {
                result.add(String.format(MergeMessage.HAS_ARCHIVE.getText(), orgNumber));
                continue;
            }

            if ("EC".equals(ecOrPc)) {
                // Only the EC branch uses addError, for an already submitted or not successfully
                // calculated organization; the other rejections are added with add.
                if (mcStatus.getFlow().isSubmit()) {
                    result.addError(String.format(MergeMessage.HAS_SUBMIT.getText(), orgNumber));
                    continue;
                }

                if (!mcStatus.getCalculate().isSuccess()) {
                    result.addError(String.format(MergeMessage.NOT_CALC.getText(), orgNumber));
                    continue;
                }

                // check the settle status
                if (isSettleCheck && !excludeOrgNumbers.contains(orgNumber) && isLeaf) {
                    Boolean disResult = (Boolean) DispatchServiceHelper.invokeBizService("fi", "gl",
                            "GLAccountBookService", "isAccountBookClose",
                            new Object[]{orgNumber, null, yearNum, periodNum});
                    // Only an explicit FALSE blocks; a null reply lets the organization pass.
                    if (Boolean.FALSE.equals(disResult)) {
                        result.add(String.format(MergeMessage.NOT_SETTLE.getText(), orgNumber));
                        continue;
                    }
                }

                Pair<String, String> checkresult = chkResultMap.get(baseOrgId);
                if (checkresult != null && "U".equals(checkresult.p1)) {
                    result.add(String.format(MergeMessage.NOT_CHECKUP.getText(), orgNumber));
                    continue;
                }

                // For a non-leaf organization, checkSubLevel returning true blocks it with
                // CANT_HIGN.
                if (!isLeaf && mergeService.checkSubLevel(modelId, scenarioId, yearId, periodId, orgId, stepSort)) {
                    result.add(String.format(MergeMessage.CANT_HIGN.getText(), orgNumber));
                    continue;
                }

                // On commit, a non-leaf organization is blocked when checkSubPcStatus reports true
                // for its children's PC records.
                if (!isLeaf && StageOpTypeEnum.COMMIT.getCode().equals(opType)
                        && mergeService.checkSubPcStatus(modelId, scenarioId, yearId, periodId, orgId)) {
                    result.add(String.format(MergeMessage.HAS_PCNOTCOMMIT.getText(), orgNumber));
                    continue;
                }
            }

            if ("PC".equals(ecOrPc)) {
                // A PC record needs a successful conversion and a submitted flow status before it
                // can move on.
                if (!mcStatus.getConvert().isSuccess()) {
                    result.add(String.format(MergeMessage.NOT_CONVERT.getText(), orgNumber));
                    continue;
                }

                if (!mcStatus.getFlow().isSubmit()) {
                    result.add(String.format(MergeMessage.NOT_SUBMIT.getText(), orgNumber));
                    continue;
                }

                // The PC lookup uses the organization's own id, not the copyfrom base id used for
                // EC.
                Pair<String, String> checkresult = chkResultMap.get(orgId);
                if (checkresult != null && "U".equals(checkresult.p2)) {
                    result.add(String.format(MergeMessage.NOT_CHECKUP.getText(), orgNumber));
                    continue;
                }
            }

            long taskId = mcData.getLong("flowtask.id");
            // Only records that already have a task are checked for step order; a record without
            // one passes straight to checkedList.
            if (taskId != 0) {
                long bizId = mcData.getLong("id");
                DynamicObject curTask = taskMap.get(bizId);
                if (curTask == null) {
                    logger.debug("Flow task is not exist");
                    result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                    continue;
                }
                // The existing task's step must sort below the target step. Example: a task at
                // sort 2 passes for a step with sort 3, but a task at sort 3 is rejected.
                if (curTask.getInt("flowstep.sort") >= stepSort) {
                    result.add(String.format(MergeMessage.MUST_HIGN.getText(), orgNumber));
                    continue;
                }
            }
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
        String opType = (String) resultMap.get("stageoptype");

        List<DynamicObject> taskList = new ArrayList<>(checkedList.size());
        List<DynamicObject> mcList = new ArrayList<>(checkedList.size());

        for (DynamicObject dyn : checkedList) {

            long memberId = dyn.getLong("id");
            // Each passing organization gets a fresh global id for its new task.
            long taskId = GlobalIdUtil.genGlobalLongId();
            MergeData mergeData = mcDataMap.get(memberId);

            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }

            // Read before the record is overwritten, so the new task can link back to the previous
            // task and its step.
            long lastTaskId = mcData.getLong("flowtask.id");
            long lastStepId = mcData.getLong("flowtask.flowstep.id");

            // The merge record now points at the new task, and its flow status takes the operation
            // code.
            mcData.set("flowtask", taskId);
            mcData.set("flowstatus", opType);

            mcList.add(mcData);

            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bcm_flowtask");
            task.set("id", taskId);
            // bizid links the task to the merge record, which is how init's taskMap finds it in
            // later operations.
            task.set("bizid", mcData.getLong("id"));
            task.set("flowstep", stepId);
            task.set("laststep", lastStepId);
            task.set("lasttask", lastTaskId);
            task.set("action", opType);
            task.set("actor", UserServiceHelper.getCurrentUserId());
            task.set("finishtime", TimeServiceHelper.now());
            task.set("opinion", opinion);
            task.set("traceid", RequestContext.get().getTraceId());

            taskList.add(task);
        }

        // TX.required joins or opens a transaction, so the record updates and task inserts commit
        // or roll back together; a failure marks rollback and returns the exception text as an
        // error.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(taskList.toArray(new DynamicObject[0]));

                // Logs saved records against group size; for example, 3 of 5 organizations passing
                // logs "3/5".
                logger.debug(StageOpTypeEnum.getEnumByCode(opType).getText() + ResultStatusEnum.SUCCESS.getName() + mcList.size() + "/" + sortOrg.size());
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.toString());
            }
        }

        return result;
    }


}
