/*
 * Runs, recalls and re-runs investment change cases against the OLAP cube, keyed by page
 * dimensions that each pair a source org and period with a target org and period. verifyChangeCase
 * first drops page dimensions that fail the org, period, report-status or caller checks.
 * getPageDimRunLogDys then builds one run record per case entry, holding source filters, target
 * members and a compute-type factor. runFromRecords sends every record through analysisOneRecord:
 * the source amounts are queried, multiplied, moved onto target members and summed in one shared
 * CellSet, which is saved in a single call. Recall re-reads the stored run records, recomputes
 * every other record that writes to the same target cells and saves with the increment flag off.
 * The page dimension entities, logs and run records are then persisted in one transaction, and the
 * merge calc status of the target orgs is refreshed.
 */
package kd.fi.bcm.business.invest.changecase;

import com.google.common.collect.ArrayListMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.InvChangeHandleServiceHelper;
import kd.fi.bcm.business.serviceHelper.MergeStatusHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.compress.utils.Lists;

/**
 * Stateful only through the ExecuteContext, whose model, scenario and year feed the new run
 * records and the status update; every other value is local to one call.
 */
public class InvCasePageDimRunService {

    private static final String SYSTEM_TYPE = "fi-bcm-business";
    private static final String ENTITY_NAME = "bcm_invcasepagedimrun";
    /**
     * Column alias under which a query on the run-record entity returns the referenced page
     * dimension's id; it is the key into the page-dimension maps and scope maps below.
     */
    private static final String PAGE_DIM_ID = "pagedim_id";
    /**
     * Separates the dimension entries inside the sourcedim and targetdim strings, so member
     * numbers must not contain a comma.
     */
    private static final String DIM_SPLIT = ",";
    /**
     * Separates dimension key from member number within one entry, for example "Account@A1"; a
     * member number containing "@" would be cut at that character when parsed.
     */
    private static final String FIELD_VALUE_SPLIT = "@";

    /**
     * Supplies the model id, scenario, fiscal year and model number used when building run
     * records, checking versions and updating calc status.
     */
    private ExecuteContext ctx;
    // ------------ 增量计算日志表 ------------
    // 模型
    private static final String MODEL_NUMBER = "model";
    // 目标组织
    private static final String TARGET_ORG = "entity";
    // 场景
    private static final String SCENARIO = "scenario";
    // 年
    private static final String YEAR = "year";
    // 目标期间
    private static final String TARGET_PERIOD = "period";
    // 需要取值的维度字段，多个用逗号拼接，每个字段名@字段值
    private static final String SOURCE_DIM = "sourcedim";
    // 目标成员字段，格式同上
    private static final String TARGET_DIM = "targetdim";
    // 计算类型
    public static final String COMPUTE_TYPE = "computetype";
    // 方案维度ID
    private static final String PAGE_DIM = "pagedim";
    // ---------------------------------------

    public InvCasePageDimRunService(ExecuteContext ctx) {
        this.ctx = ctx;
    }


    /**
     * 执行方案执行
     *
     * @param dimAndCase
     * @param log
     * @param allPageDimRun
     */
    public void doExecute(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase,
                          List<DynamicObject> log,
                          List<DynamicObject> allPageDimRun) {

        // 计算并保存数据
        runFromRecords(allPageDimRun, Collections.emptyList(), dimAndCase.p1, Boolean.TRUE, () -> buildDim2ScopeMapAndMemberScope(dimAndCase, allPageDimRun));

        // The cube write inside runFromRecords runs before this transaction opens. runFromRecords
        // must also run before the page dimensions are saved, because its scope supplier writes
        // the compressed account scope onto those same objects.
        try (TXHandle tx = TX.required()) {
            try {
                // 保存增量日志表
                SaveServiceHelper.save(allPageDimRun.toArray(new DynamicObject[0]));
                // 保存日志
                SaveServiceHelper.save(log.toArray(new DynamicObject[0]));
                // 保存 页面维度成员
                Collection<DynamicObject> dimPageObjects = dimAndCase.p1.values();
                SaveServiceHelper.save(dimPageObjects.toArray(new DynamicObject[0]));

                // 更新状态
                updateCalcStatus(dimPageObjects);
            } catch (Exception e) {
                // Any failure in the saves or the status update marks the whole transaction for
                // rollback, then rethrows so the caller sees the error.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 执行方案撤回
     *
     * @param dimAndCase
     * @param log
     */
    public void doRecall(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase,
                         List<DynamicObject> log,
                         List<Long> pageIds) {

        // 待删增量记录ID
        List<Long> delLogIds = Lists.newArrayList();

        // 重新取数
        recallOrReRunByPageDimIds(pageIds, (delIds, runLogs) -> {
            // Invoked inside recallOrReRunByPageDimIds before the cube is recomputed. delIds holds
            // the run records of the recalled page dimensions; runLogs holds every record sharing
            // their target cells. The ids are kept for the later delete, and the recalled records
            // are dropped from runLogs so only the surviving records are recomputed.
            delLogIds.addAll(delIds);
            Iterator<DynamicObject> iteratorLog = runLogs.iterator();
            while (iteratorLog.hasNext()) {
                DynamicObject next = iteratorLog.next();
                // Removal goes through the iterator because the collection is being walked;
                // removing through the collection itself during the loop would throw
                // ConcurrentModificationException.
                if (delIds.contains(next.getLong("id"))) {
                    iteratorLog.remove();
                }
            }
        });

        // 清空 页面维度的 维度保存字段
        Collection<DynamicObject> dimPageObjects = dimAndCase.p1.values();
        // The stored account scope of the recalled page dimensions is emptied so that a later run
        // rebuilds it from the case; these objects are saved below.
        dimPageObjects.forEach(dy -> {
            DynamicObjectCollection dimScope = dy.getDynamicObjectCollection("dimscope");
            dimScope.clear();
        });

        // Deletes the recalled run records and persists the logs and page dimensions as one unit;
        // on failure everything in this block rolls back and the exception is rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                // 删除对应增量日志表
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(ENTITY_NAME), delLogIds.toArray(new Long[0]));
                // 保存执行日志
                SaveServiceHelper.save(log.toArray(new DynamicObject[0]));
                // 保存 页面维度成员
                SaveServiceHelper.save(dimPageObjects.toArray(new DynamicObject[0]));
                // 更新状态
                updateCalcStatus(dimPageObjects);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }


    /**
     * 合并后撤回并重新执行方案
     *
     * @param dimAndCase
     */
    public void reRunAfterMerge(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase) {

        // Collects user-facing messages from both verification passes; only the returned log lists
        // reach the database.
        List<String> dealInfo = new ArrayList<>(10);
        // 1。撤回校验，无额外检查
        Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> newDimAndCase = new Pair<>(new HashMap<>(dimAndCase.p1), dimAndCase.p2);
        // First pass, with an extra check that always returns null: only org validity, period
        // status and report status can exclude a page dimension from the recall.
        List<DynamicObject> logList = verifyChangeCase(newDimAndCase, dealInfo, (dimPageObject, caseObject) -> null);
        // Marks the surviving page dimensions as RECALL and adds recall logs to this first log
        // list. That list is replaced on the next line, so only the second pass's logs and the
        // success logs are saved.
        List<Long> pageIds = getRecallPageDimIds(newDimAndCase, logList);

        // 2。校验，获取符合条件的方案维度数据，之外的跳过
        logList = verifyChangeCase(dimAndCase, dealInfo, (dimPageObject, caseObject) -> reRunCheck(dealInfo, dimPageObject, caseObject));
        // 获取需要执行的记录
        List<DynamicObject> allPageDimRun = getPageDimRunLogDys(dimAndCase, logList);

        List<Long> delLogIds = Lists.newArrayList();
        // Loads the stored run records of the recalled page dimensions so their ids can be deleted
        // below; this is the same query recallOrReRunByPageDimIds issues for its own recall set.
        DynamicObjectCollection recallObjects = QueryServiceHelper.query(ENTITY_NAME, selectAll(), new QFBuilder(PAGE_DIM, "in", pageIds).toArray());
        recallObjects.forEach(dy -> delLogIds.add(dy.getLong("id")));

        // 3。无可执行内容则返回
        if (allPageDimRun.isEmpty() && recallObjects.isEmpty()) {
            return;
        }

        // 4、计算
        recallOrReRunByPageDimIds(pageIds, (delIds, runLogs) -> runLogs.removeIf(dy -> delIds.contains(dy.getLong("id"))));
        // The new records go in a second save with the increment flag on, so their amounts are
        // added on top of the cells rebuilt by the recall step.
        if (!allPageDimRun.isEmpty()) {
            runFromRecords(allPageDimRun, Collections.emptyList(), dimAndCase.p1, Boolean.TRUE, () -> buildDim2ScopeMapAndMemberScope(dimAndCase, allPageDimRun));
        }

        // The old run records are deleted before the new ones are saved, all inside one
        // transaction that is rolled back and rethrown on any failure.
        try (TXHandle tx = TX.required()) {
            try {
                // 删除对应增量日志表
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(ENTITY_NAME), delLogIds.toArray(new Long[0]));

                // 5、再保存
                // 保存增量日志表
                SaveServiceHelper.save(allPageDimRun.toArray(new DynamicObject[0]));
                // 保存执行日志
                SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
                // 保存 页面维度成员
                Collection<DynamicObject> dimPageObjects = dimAndCase.p1.values();
                SaveServiceHelper.save(dimPageObjects.toArray(new DynamicObject[0]));
                // 6.更新状态
                updateCalcStatus(dimPageObjects);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }


    /**
     * 撤回检查，只校验状态
     *
     * @param dealInfo
     * @param dimPageObject
     * @param caseObject
     * @return
     */
    public DynamicObject recallCheck(List<String> dealInfo, DynamicObject dimPageObject, DynamicObject caseObject) {
        // Passes (returns null) only when the page dimension's status equals SUCCESS. Any other
        // status produces a FAIL log and a message, matching the otherCheck contract of
        // verifyChangeCase: null keeps the entry, a log object removes it.
        if (!InvCaseHandleRunStatusEnum.SUCCESS.getIndex().equals(dimPageObject.getString("status"))) {
            long dimPageId = dimPageObject.getLong("id");
            String msg = String.format(ResManager.loadKDString("方案%1$s：源[%2$s|%3$s] 至 目标[%4$s|%5$s]非执行成功状态。",
                    "InvCasePageDimRunService_0", "fi-bcm-common"),
                    InvCasePageDimService.getCaseNumber(dimPageObject),
                    InvCasePageDimService.getSrcOrgNumber(dimPageObject),
                    InvCasePageDimService.getSrcPeriodNumber(dimPageObject),
                    dimPageObject.getString("tarorgnumber"),
                    InvCasePageDimService.getTarPeriodNumber(dimPageObject));

            // The message goes to the caller's list for display, while the returned log object is
            // what gets persisted.
            dealInfo.add(msg);
            return InvChangeHandleServiceHelper.buildLogDynamicObject(
                    dimPageId, caseObject.getLong("id"), InvCaseHandleRunStatusEnum.FAIL, msg);
        }
        return null;
    }

    /**
     * 执行检查，判断是已经执行
     *
     * @param dealInfo
     * @param dimPageObject
     * @param caseObject
     * @return
     */
    public DynamicObject executeCheck(List<String> dealInfo, DynamicObject dimPageObject, DynamicObject caseObject) {
        // Rejects a page dimension that is already in SUCCESS status, so the same pair is not
        // executed twice; otherwise it falls through to the case-enabled check.
        long dimPageId = dimPageObject.getLong("id");
        if (InvCaseHandleRunStatusEnum.SUCCESS.getIndex().equals(dimPageObject.getString("status"))) {
            String msg = String.format(ResManager.loadKDString("方案%1$s：源[%2$s|%3$s] 至 目标[%4$s|%5$s]已执行。",
                    "InvCasePageDimRunService_1", "fi-bcm-common"),
                    InvCasePageDimService.getCaseNumber(dimPageObject),
                    InvCasePageDimService.getSrcOrgNumber(dimPageObject),
                    InvCasePageDimService.getSrcPeriodNumber(dimPageObject),
                    dimPageObject.getString("tarorgnumber"),
                    InvCasePageDimService.getTarPeriodNumber(dimPageObject));

            dealInfo.add(msg);
            return InvChangeHandleServiceHelper.buildLogDynamicObject(
                    dimPageId, caseObject.getLong("id"), InvCaseHandleRunStatusEnum.FAIL, msg);
        }

        // Returns null only if the case itself is enabled; the result follows the same
        // null-means-pass contract.
        return reRunCheck(dealInfo, dimPageObject, caseObject);
    }


    /**
     * Builds the run records for every page dimension left in the map, one per case entry in
     * "sort" order, and appends a success log per page dimension to the given list.
     */
    public List<DynamicObject> getPageDimRunLogDys(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase,
                                                   List<DynamicObject> log) {
        // Model number, scenario and year come from the execution context, not from the page
        // dimension, and are stamped on every record; commDim later groups records by these
        // fields.
        Long modelId = ctx.getModel().getId();
        String scenarioNum = ctx.getScenario().number;
        String yearNum = ctx.getFy().number;
        String modelNum = MemberReader.findModelNumberById(modelId);
        Iterator<Map.Entry<Long, DynamicObject>> iterator = dimAndCase.p1.entrySet().iterator();
        List<DynamicObject> allPageDimRun = Lists.newArrayList();
        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> next = iterator.next();
            DynamicObject dimPageObject = next.getValue();
            long dimPageId = dimPageObject.getLong("id");
            // The case is looked up under the same map key as the page dimension, so both maps in
            // the pair must share their keys.
            DynamicObject caseObject = dimAndCase.p2.get(next.getKey());
            // 方案分录
            DynamicObject[] entries = BusinessDataServiceHelper.load("bcm_invchangecaseentry",
                    "invchangecase,computetype,sort,issinglemapentry,issinglemapentry.membid,issinglemapentry.dimid,issinglemapentry.dimnumber,issinglemapentry.memnumber,issinglemapentry.issrc",
                    new QFilter[]{new QFilter("invchangecase", "=", caseObject.getLong("id"))}, "sort");
            // A case with no entries yields no run records, yet the page dimension is still marked
            // SUCCESS and logged below.
            for (DynamicObject entry : entries) {
                // 增量记录
                DynamicObject pageDimRun = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                // Added to the result before its fields are filled; every path through the loop
                // body completes the record.
                allPageDimRun.add(pageDimRun);
                pageDimRun.set(MODEL_NUMBER, modelNum);
                pageDimRun.set(SCENARIO, scenarioNum);
                pageDimRun.set(YEAR, yearNum);
                pageDimRun.set(PAGE_DIM, dimPageObject);

                // 计算关系
                String computeType = entry.getString("computetype");
                // 计算类型
                pageDimRun.set(COMPUTE_TYPE, computeType);
                DynamicObjectCollection dimEntry = entry.getDynamicObjectCollection("issinglemapentry");
                // Entries of the single-map collection split into source and target sides by the
                // issrc flag; each side is converted to a dimension-number-to-member map.
                List<DynamicObject> srcEntry = dimEntry.stream().filter(e -> e.getBoolean("issrc")).collect(Collectors.toList());
                List<DynamicObject> trgEntry = dimEntry.stream().filter(e -> !e.getBoolean("issrc")).collect(Collectors.toList());

                Map<String, IDNumberTreeNode> srcNodes = InvChangeHandleServiceHelper.tranEntryToNode(srcEntry, modelNum);
                Map<String, IDNumberTreeNode> trgNodes = InvChangeHandleServiceHelper.tranEntryToNode(trgEntry, modelNum);

                // 目标流程
                String tarProcess = "";
                // 目标币别
                String tarCurrency = "";
                // 源执行维度
                List<String> sourceDim = Lists.newArrayList();
                // 目标执行维度
                List<String> targetDim = Lists.newArrayList();

                // Only dimensions configured on the target side are walked. A dimension present
                // only on the source side is never written into either string. A target dimension
                // with no source counterpart filters the source by the target member itself.
                for (Map.Entry<String, IDNumberTreeNode> stringIDNumberTreeNodeEntry : trgNodes.entrySet()) {
                    // 源维度成员数据
                    IDNumberTreeNode srcNode = srcNodes.get(stringIDNumberTreeNodeEntry.getKey());
                    // 币别不需要存在目标维度
                    if ("Currency".equals(stringIDNumberTreeNodeEntry.getKey())) {
                        // Currency is held back here because it is converted per target org below
                        // and then appended to both strings.
                        tarCurrency = stringIDNumberTreeNodeEntry.getValue().getNumber();
                        continue;
                    }
                    // 存储流程
                    if ("Process".equals(stringIDNumberTreeNodeEntry.getKey())) {
                        // Process is remembered for the special-entity test and, unlike Currency,
                        // still flows into both strings.
                        tarProcess = stringIDNumberTreeNodeEntry.getValue().getNumber();
                    }

                    // 目标维度成员
                    targetDim.add(
                            stringIDNumberTreeNodeEntry.getKey() + FIELD_VALUE_SPLIT + stringIDNumberTreeNodeEntry.getValue().getNumber());

                    // 源维度成员
                    sourceDim.add(
                            stringIDNumberTreeNodeEntry.getKey() + FIELD_VALUE_SPLIT + (null == srcNode ? stringIDNumberTreeNodeEntry.getValue().getNumber() : srcNode.getNumber()));
                }

                // 目标组织
                String tarOrgNumber = TransMemberUtil.isSpecialEntity(tarProcess)
                        ? InvCasePageDimService.getTarParentOrgNumber(dimPageObject) + "_" + InvCasePageDimService.getTarOrgNumber(dimPageObject)
                        : InvCasePageDimService.getTarParentOrgNumber(dimPageObject);
                // When the target process is a special entity, the cube entity is the composite
                // "parent_org" number, for example "P01_S02"; otherwise it is the parent org
                // number alone.
                pageDimRun.set(TARGET_ORG, tarOrgNumber);

                // 源组织
                sourceDim.add("Entity" + FIELD_VALUE_SPLIT + InvCasePageDimService.getSrcOrgNumber(dimPageObject));

                // 目标期间
                pageDimRun.set(TARGET_PERIOD, InvCasePageDimService.getTarPeriodNumber(dimPageObject));
                sourceDim.add("Period" + FIELD_VALUE_SPLIT + InvCasePageDimService.getSrcPeriodNumber(dimPageObject));

                // The org whose currency is resolved follows the same rule: the target org itself
                // for a special-entity process, otherwise its parent.
                Long tarOrgId = TransMemberUtil.isSpecialEntity(tarProcess) ?
                        InvCasePageDimService.getTarOrgId(dimPageObject) : InvCasePageDimService.getTarParentOrgId(dimPageObject);
                // 转换目标币别
                tarCurrency = InvChangeHandleServiceHelper.tranCurrency(modelNum, tarOrgId, tarCurrency, tarProcess);
                // The converted currency becomes both the source filter and the target member, so
                // amounts are read and written in the same currency.
                targetDim.add("Currency" + FIELD_VALUE_SPLIT + tarCurrency);
                sourceDim.add("Currency" + FIELD_VALUE_SPLIT + tarCurrency);

                // Example: target nodes Account→A2, Process→P1 and source Account→A1, with source
                // org S, source period SP and converted currency X, give sourcedim
                // "Account@A1,Process@P1,Entity@S,Period@SP,Currency@X" and targetdim
                // "Account@A2,Process@P1,Currency@X", the first entries following map iteration
                // order.
                pageDimRun.set(SOURCE_DIM, String.join(DIM_SPLIT, sourceDim));
                pageDimRun.set(TARGET_DIM, String.join(DIM_SPLIT, targetDim));
            }

            // 设置状态已执行
            dimPageObject.set("status", InvCaseHandleRunStatusEnum.SUCCESS.getIndex());
            // Only the in-memory object changes here; the caller saves it in its transaction.
            dimPageObject.set("modifier", RequestContext.get().getCurrUserId());
            dimPageObject.set("modifydate", TimeServiceHelper.now());
            // 成功日志
            log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(
                    dimPageId, caseObject.getLong("id"), InvCaseHandleRunStatusEnum.SUCCESS, ""));
        }
        return allPageDimRun;
    }

    /**
     * 执行、撤回变更的方案，校验组织、期间是否合法，并生成错误日志
     *
     * @param dimAndCase 执行|撤回的方案
     * @param dealInfo   处理信息
     * @return 执行、撤回方案日志
     */
    public List<DynamicObject> verifyChangeCase(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase, List<String> dealInfo,
                                                BinaryOperator<DynamicObject> otherCheck) {

        // Any failing check removes the entry from dimAndCase.p1 through its iterator. The
        // caller's map therefore ends up holding only the page dimensions that passed, while the
        // returned list holds one FAIL log per rejected entry.
        Long modelId = (Long) ctx.getModel().id;

        // 错误日志
        List<DynamicObject> log = Lists.newArrayList();

        // One versioned-org lookup for the whole batch, mapping period id to the org ids accepted
        // for that period.
        Map<Long, List<Long>> versionOrgMap = pickVersionOrgIds(dimAndCase);
        Iterator<Map.Entry<Long, DynamicObject>> iterator = dimAndCase.p1.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> next = iterator.next();
            DynamicObject dimPageObject = next.getValue();
            long pk = dimPageObject.getLong("id");
            DynamicObject caseObject = dimAndCase.p2.get(next.getKey());
            DynamicObject tarParentOrg = dimPageObject.getDynamicObject("tarparentorg");
            DynamicObject tarOrg = dimPageObject.getDynamicObject("tarorg");

            long tarPeriodId = InvCasePageDimService.getTarPeriodId(dimPageObject);
            long tarParentOrgId = InvCasePageDimService.getTarParentOrgId(dimPageObject);
            String tarPeriodNumber = InvCasePageDimService.getTarPeriodNumber(dimPageObject);
            // The checks run in a fixed order and the first failure wins, so each rejected page
            // dimension gets exactly one message and one log.
            String tarParentOrgNumber = tarParentOrg.getString("number");
            String tarOrgNumber = tarOrg.getString("number");
            long srcPeriodId = InvCasePageDimService.getSrcPeriodId(dimPageObject);
            long srcOrgId = InvCasePageDimService.getSrcOrgId(dimPageObject);
            long caseId = caseObject.getLong("id");
            long scenarioId = InvCasePageDimService.getScenarioId(dimPageObject);
            long yearId = InvCasePageDimService.getYearId(dimPageObject);

            // 存在性判断
            if (!versionOrgMap.getOrDefault(tarPeriodId, new ArrayList<>()).contains(tarParentOrgId)) {
                // The target parent org must appear among the accepted orgs of the target period;
                // an unknown period counts as an empty list and fails.
                String msg = ResManager.loadKDString("目标组织已失效，无法进行操作。",
                        "InvCasePageDimRunService_2", "fi-bcm-business");
                dealInfo.add(msg);
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(
                        pk, caseId, InvCaseHandleRunStatusEnum.FAIL, msg));
                iterator.remove();
                continue;
            }

            // Same test for the source org in the source period. Source and target periods share
            // one map, so an org collected for either side in a period counts as present for that
            // period.
            if (!versionOrgMap.getOrDefault(srcPeriodId, new ArrayList<>()).contains(srcOrgId)) {
                String msg = ResManager.loadKDString("源组织已失效，无法进行操作。",
                        "InvCasePageDimRunService_3", "fi-bcm-business");
                dealInfo.add(msg);
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(
                        pk, caseId, InvCaseHandleRunStatusEnum.FAIL, msg));
                iterator.remove();
                continue;
            }

            // 组织打开状态判断
            if (!PeriodSettingHelper.checkPeriodStatus(modelId, tarParentOrgNumber, scenarioId, yearId, tarPeriodId, "datastatus")) {
                // The data period must be open for both the target parent org and the target org,
                // checked separately with the same message.
                String msg = String.format(ResManager.loadKDString("组织%1$s数据期间%2$s已关闭或未开启，无法进行操作。",
                        "InvCasePageDimRunService_4", "fi-bcm-business"), tarParentOrgNumber, tarPeriodNumber);
                dealInfo.add(msg);
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(
                        pk, caseId, InvCaseHandleRunStatusEnum.FAIL, msg));
                iterator.remove();
                continue;
            }

            if (!PeriodSettingHelper.checkPeriodStatus(modelId, tarOrgNumber, scenarioId, yearId, tarPeriodId, "datastatus")) {
                String msg = String.format(ResManager.loadKDString("组织%1$s数据期间%2$s已关闭或未开启，无法进行操作。",
                        "InvCasePageDimRunService_4", "fi-bcm-business"), tarOrgNumber, tarPeriodNumber);
                dealInfo.add(msg);
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(
                        pk, caseId, InvCaseHandleRunStatusEnum.FAIL, msg));
                iterator.remove();
                continue;
            }

            // 报表流程状态判断
            McStatus mcStatus = McStatus.getMcStatus(modelId, tarParentOrgId, scenarioId, yearId, tarPeriodId);

            // 归档判断
            if (mcStatus.getArchive().isArchive()) {
                // Report status is read only for the target parent org; an archived report blocks
                // the operation.
                String msg = String.format(ResManager.loadKDString("组织%1$s的默认币报表流程状态为“已归档”，不可执行操作。",
                        "InvCasePageDimRunService_5", "fi-bcm-business"), tarParentOrgNumber);
                dealInfo.add(msg);
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(
                        pk, caseId, InvCaseHandleRunStatusEnum.FAIL, msg));
                iterator.remove();
                continue;
            }

            // 成功判断
            if (mcStatus.getFlow().isSuccess()) {
                // A flow status reporting success, shown to users as submitted, also blocks the
                // operation.
                String msg = String.format(ResManager.loadKDString("组织%1$s的默认币报表状态为“已提交”，不可执行操作。",
                        "InvCasePageDimRunService_6", "fi-bcm-business"), tarParentOrgNumber);
                dealInfo.add(msg);
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(
                        pk, caseId, InvCaseHandleRunStatusEnum.FAIL, msg));
                iterator.remove();
                continue;
            }

            // 其余判断
            DynamicObject result = otherCheck.apply(dimPageObject, caseObject);
            // The caller-supplied check runs last, only after all built-in checks have passed; a
            // non-null result removes the entry and is logged as returned.
            if (Objects.nonNull(result)) {
                iterator.remove();
                log.add(result);
            }

        }
        return log;
    }

    /**
     * 撤回方案需要处理的页面维度
     *
     * @param dimAndCase
     * @param log
     * @return 撤回id
     */
    public List<Long> getRecallPageDimIds(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase,
                                          List<DynamicObject> log) {

        // Collects page-dimension ids and marks each page dimension RECALL with a recall log.
        // Every entry must belong to the context's model.
        List<Long> pageIds = Lists.newArrayList();
        Long modelId = (Long) ctx.getModel().id;

        Iterator<Map.Entry<Long, DynamicObject>> iterator = dimAndCase.p1.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> next = iterator.next();
            DynamicObject dimPageObject = next.getValue();
            long pageId = dimPageObject.getLong("id");
            // A mismatch throws at once. Page dimensions visited earlier in the loop keep their
            // RECALL status and logs in memory, but nothing has been saved yet.
            if (modelId != InvCasePageDimService.getModelId(dimPageObject)) {
                throw new KDBizException(ResManager.loadKDString("撤回的体系和当前的体系不同，请检查。",
                        "InvCasePageDimRunService_7", "fi-bcm-business"));
            }
            pageIds.add(pageId);

            // 设置状态已撤回
            dimPageObject.set("status", InvCaseHandleRunStatusEnum.RECALL.getIndex());
            dimPageObject.set("modifier", RequestContext.get().getCurrUserId());
            dimPageObject.set("modifydate", TimeServiceHelper.now());
            // 生成回撤日志
            log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(
                    pageId, InvCasePageDimService.getCaseId(dimPageObject), InvCaseHandleRunStatusEnum.RECALL, ""));

        }
        return pageIds;
    }

    /**
     * Shared recall step. It finds the stored records of the given page dimensions, widens to
     * every stored record writing to the same target model, org, scenario, year and period, and
     * lets the caller edit that list. It then recomputes those cells with the recalled records
     * contributing nothing and the rest recomputed from source.
     */
    private void recallOrReRunByPageDimIds(Collection<Long> pageDimIds, BiConsumer<List<Long>, DynamicObjectCollection> recallOrReRunAction) {

        // An empty id collection still builds an "in" filter; when it matches nothing, the group
        // loop below runs zero times and the method returns early.
        DynamicObjectCollection recallObjects = QueryServiceHelper.query(ENTITY_NAME, selectAll(), new QFBuilder(PAGE_DIM, "in", pageDimIds).toArray());
        List<Long> ids = new ArrayList<>(recallObjects.size());
        // peek collects every recalled record id while grouping by the commDim values joined with
        // "_"; each group is one distinct target slice.
        Map<String, List<DynamicObject>> collect = recallObjects.stream()
                .peek(dy -> ids.add(dy.getLong("id")))
                .collect(Collectors.groupingBy(dy -> {
                    StringJoiner joiner = new StringJoiner("_");
                    for (String dim1 : commDim) {
                        joiner.add(dy.getString(dim1));
                    }
                    return joiner.toString();
                }));
        // Each group becomes an AND of its five commDim fields, and groups are ORed together, so
        // the next query fetches every record sharing a slice. For example, two recalled records
        // on the same org and period but different accounts yield one group and one AND clause.
        QFBuilder qfBuilder = null;
        for (Map.Entry<String, List<DynamicObject>> stringListEntry : collect.entrySet()) {
            DynamicObject dynamicObject = stringListEntry.getValue().get(0);
            QFBuilder group = new QFBuilder();
            for (String dim : commDim) {
                group.and(dim, "=", dynamicObject.getString(dim));
            }
            if (qfBuilder == null) {
                qfBuilder = group;
            } else {
                qfBuilder.or(group);
            }
        }

        // No stored records for these page dimensions, so there is nothing to undo.
        if (qfBuilder == null) {
            return;
        }

        // This result also contains the recalled records themselves, since they match their own
        // slice; the callback is expected to remove them.
        DynamicObjectCollection runObjects = QueryServiceHelper.query(ENTITY_NAME, selectAll(), qfBuilder.toArray());
        List<Long> allPageDims = runObjects.stream().map(dynamicObject1 -> dynamicObject1.getLong(PAGE_DIM)).collect(Collectors.toList());
        // The page dimensions and cases are loaded for every record found, recalled ones included,
        // because runFromRecords reads their stored scope.
        Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase = InvChangeHandleServiceHelper.getDim2CaseMap(allPageDims.toArray());

        // The callback must run before runFromRecords because it mutates runObjects; what it
        // leaves in the collection is exactly what gets recomputed.
        recallOrReRunAction.accept(ids, runObjects);

        // 重执行
        runFromRecords(runObjects, recallObjects, dimAndCase.p1, Boolean.FALSE, () -> buildDim2ScopeMapAndDelMemberScope(runObjects, dimAndCase.p1));
    }


    /**
     * Maps each source and target period id to the ids of its orgs. Source orgs come from the
     * "org" field and target parent orgs from "tarparentorg", pooled per period, so one version
     * filter runs per period.
     */
    private Map<Long, List<Long>> pickVersionOrgIds(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase) {
        // 获取源期间、源组织组合
        Map<Long, List<DynamicObject>> periodGroup = new HashMap<>(16);
        Set<Map.Entry<Long, DynamicObject>> entrySet = dimAndCase.p1.entrySet();
        for (Map.Entry<Long, DynamicObject> entry : entrySet) {

            DynamicObject dimPageObject = entry.getValue();
            long srcPeriodId = InvCasePageDimService.getSrcPeriodId(dimPageObject);
            // computeIfAbsent lets source and target of different page dimensions share a list
            // when their period ids coincide.
            List<DynamicObject> list = periodGroup.computeIfAbsent(srcPeriodId, v -> new ArrayList<>());
            list.add(dimPageObject.getDynamicObject("org"));

            // 获取目标期间、目标上级组织组合
            long tarPeriodId = InvCasePageDimService.getTarPeriodId(dimPageObject);
            List<DynamicObject> tarList = periodGroup.computeIfAbsent(tarPeriodId, (v) -> new ArrayList<>());
            tarList.add(dimPageObject.getDynamicObject("tarparentorg"));
        }


        Map<Long, List<Long>> versionOrgMap = new HashMap<>(periodGroup.size());
        periodGroup.forEach((periodId, orgs) -> {
            // The ids are read from the list after filterVersionOrgTree has been given it. The map
            // therefore holds whatever the list contains once that call returns, under the
            // context's model and fiscal year.
            EntityVersioningUtil.filterVersionOrgTree(orgs, ctx.getModel().getId(), ctx.getFy().getId(), periodId);
            List<Long> versionOrgIds = orgs.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            versionOrgMap.put(periodId, versionOrgIds);
        });
        return versionOrgMap;
    }

    /**
     * Null-means-pass check: returns a FAIL log when the case status equals the disabled index of
     * CHKFormulaStatusEnum.
     */
    private DynamicObject reRunCheck(List<String> dealInfo, DynamicObject dimPageObject, DynamicObject caseObject) {
        long dimPageId = dimPageObject.getLong("id");
        if (caseObject.getString("status").equals(CHKFormulaStatusEnum.disable.getIndex())) {
            String msg = String.format(ResManager.loadKDString("方案%1$s未启用，不可执行操作。",
                    "InvCasePageDimRunService_8", "fi-bcm-common"), caseObject.getString("number"));
            dealInfo.add(msg);
            return InvChangeHandleServiceHelper.buildLogDynamicObject(
                    dimPageId, caseObject.getLong("id"), InvCaseHandleRunStatusEnum.FAIL, msg);
        }
        return null;
    }

    /**
     * Recomputes target cells into one CellSet and saves it in a single call. Recall records run
     * first and add no amount; run records then add source amount × compute factor. isIncrement is
     * passed straight to the save.
     */
    private void runFromRecords(final Collection<DynamicObject> runObjects,
                                final Collection<DynamicObject> recallObjects,
                                final Map<Long, DynamicObject> pageDims,
                                final boolean isIncrement,
                                final Supplier<Map<Long, List<String>>> dimPage2ScopeRunSupplier) {
        long modelId = (long) ctx.getModel().getId();
        // The model number comes from the first record, so when every record of a slice was
        // recalled and runObjects is empty, the recall records supply it instead.
        AnalysisParam analysisParam = new AnalysisParam(modelId, !runObjects.isEmpty() ? runObjects : recallObjects);

        // 维度-撤回成员
        Map<Long, List<String>> dimPage2ScopeRecall = buildDim2ScopeMapAndDelMemberScope(recallObjects, pageDims);

        recallObjects.forEach(dy -> {

            long pageDimId = dy.getLong(PAGE_DIM_ID);
            // The recall function returns null, so getFinalMoney returns whatever the cell already
            // holds. A recalled cell not yet touched is set with a null amount rather than a
            // value.
            analysisOneRecord(analysisParam, dy, dimPage2ScopeRecall.getOrDefault(pageDimId, Collections.emptyList()),
                    (computeType, mdResultSet) -> null);
        });

        // 维度-执行成员
        Map<Long, List<String>> dimPage2ScopeRun = dimPage2ScopeRunSupplier.get();
        runObjects.forEach(dy -> {

            long pageDimId = dy.getLong(PAGE_DIM_ID);
            // The compute type is trimmed and parsed as a decimal factor; for example a source
            // amount of 200 with compute type " -1" contributes -200. A non-numeric compute type
            // throws NumberFormatException.
            analysisOneRecord(analysisParam, dy, dimPage2ScopeRun.getOrDefault(pageDimId, Collections.emptyList()),
                    (computeType, mdResultSet) -> mdResultSet.getRow().getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField())
                            .multiply(new BigDecimal(computeType.trim())));
        });

        // Every record of this call has accumulated into this one CellSet, so a cell hit by
        // several records carries their sum.
        CellSet cellSets = analysisParam.cellSets;
        SaveCommandInfo info = new SaveCommandInfo();
        String modelNumber = analysisParam.modelNumber;
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // Dimension order here must match the order used for each cell's member array, which is
        // why both come from the same dimKeys.
        info.setDimensions(analysisParam.dimKeys);
        // doExecute and the rerun's new records pass true here; the recall paths pass false.
        info.setIncrement(isIncrement);
        OlapServiceHelper.saveData(info, cellSets, modelNumber);
    }

    /**
     * 从原有的维度成员配置中获取当前涉及的成员，以便后续反向抵消
     *
     * @return
     */
    private Map<Long, List<String>> buildDim2ScopeMapAndDelMemberScope(Collection<DynamicObject> recallObjects,
                                                                       Map<Long, DynamicObject> pageDims) {
        // Reads the compressed account scope that a previous run stored on each page dimension and
        // clears it afterwards. The result feeds the account filter when those records are
        // recomputed.
        Map<Long, List<String>> dimPage2Scope = new HashMap<>(16);

        for (DynamicObject recallObject : recallObjects) {
            long pageDimId = recallObject.getLong(PAGE_DIM_ID);
            // A page dimension missing from pageDims makes this null and the next line throws.
            DynamicObject pageDimDy = pageDims.get(pageDimId);
            DynamicObjectCollection dimMemNumberDys = pageDimDy.getDynamicObjectCollection("dimscope");
            dimMemNumberDys.stream().forEach(dimMemNumbers -> {
                String dimMemZip = dimMemNumbers.getString("memnumbers");
                // The stored text is a GZip-compressed, ";"-joined list of account numbers, as
                // written by buildDim2ScopeMapAndMemberScope.
                String dimMemUncompress = ObjectSerialUtil.uncompress4GZip(dimMemZip);
                List<String> dimMemNumberList = com.google.common.collect.Lists.newArrayList(dimMemUncompress.split(";"));
                // putIfAbsent keeps the first list per page dimension. A page dimension with
                // several run records is cleared on its first record, so later records find an
                // empty collection and reuse that first list.
                dimPage2Scope.putIfAbsent(pageDimId, dimMemNumberList);
            });
            // 清空原有数据记录
            dimMemNumberDys.clear();
        }

        return dimPage2Scope;
    }

    /**
     * 构建维度-页面维度(组织 + 期间)对应的所有科目范围
     *
     * @param dimAndCase
     * @param allPageDimRun
     * @return
     */
    private Map<Long, List<String>> buildDim2ScopeMapAndMemberScope(final Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase,
                                                                    final List<DynamicObject> allPageDimRun) {
        // 待运行维度ID
        Set<Long> pageDimIdsRun = allPageDimRun.stream().map(dy -> dy.getLong(PAGE_DIM_ID)).collect(Collectors.toSet());
        // Only page dimensions that actually received run records get a scope computed and stored.
        return buildDim2ScopeMapAndMemberScope(dimAndCase, pageDimIdsRun, ctx.getModel().getId());
    }

    /**
     * 获取该方案内的所有科目范围成员编码值，结果平铺展示，不考虑层级
     *
     * @param dimAndCase
     * @return 页面维度ID - 所有科目范围成员值
     */
    private Map<Long, List<String>> buildDim2ScopeMapAndMemberScope(final Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase,
                                                                    final Set<Long> pageDimIdsRun,
                                                                    final long modelId) {

        // 页面维度对应科目范围成员
        Map<Long, List<String>> dimPage2Scope = new HashMap<>(16);

        // 源科目范围成员
        Map<Long, List<String>> case2Scope = new HashMap<>(16);

        // Expects both maps of the pair to hold every id in the set, keyed by page-dimension id.
        pageDimIdsRun.forEach(pageDimId -> {
            DynamicObject pageDimDy = dimAndCase.p1.get(pageDimId);
            DynamicObject caseDy = dimAndCase.p2.get(pageDimId);

            DynamicObjectCollection dimScopePages = pageDimDy.getDynamicObjectCollection("dimscope");
            // Any previously stored scope is dropped so the stored scope always reflects the
            // case's current definition.
            dimScopePages.clear();

            long caseId = caseDy.getLong("id");
            // 科目维度范围分录
            DynamicObjectCollection dimScopeCase = caseDy.getDynamicObjectCollection("dimscope");
            // Expanding a range loads members, so each case is expanded once and reused by every
            // page dimension that shares it.
            if (!case2Scope.containsKey(caseId)) {
                List<String> scopeNumbers = new ArrayList<>();
                // 获取维度成员
                dimScopeCase.stream().forEach(scope -> {
                    long memberId = scope.getLong("memberid");
                    int scopeValue = scope.getInt("scope");
                    fillScopeNumber(modelId, scopeNumbers, memberId, scopeValue);
                });
                case2Scope.put(caseId, scopeNumbers);
            }

            // The same list instance is shared among all page dimensions of one case; none of its
            // callers modify it.
            List<String> memNumberList = case2Scope.get(caseId);
            // 维度成员直接引用
            dimPage2Scope.put(pageDimId, memNumberList);

            // 记录页面维度的科目范围成员，撤回时据此反向抵消
            if (!memNumberList.isEmpty()) {
                // Only one scope row is written, tagged with the first case row's dimension, and
                // it holds the flattened members of all rows. Reaching here implies the case has
                // rows, so get() finds a value.
                Object dimension = dimScopeCase.stream().findFirst().map(scope -> scope.get("dimension")).get();
                DynamicObject newMember = dimScopePages.addNew();
                newMember.set("dimension", dimension);
                String memNumbers = String.join(";", memNumberList);
                // Example: members A1, A2 and A3 are joined as "A1;A2;A3" and GZip-compressed; the
                // recall side splits the same text on ";".
                newMember.set("memnumbers", ObjectSerialUtil.compress4GZip(memNumbers));
            }

        });

        return dimPage2Scope;
    }

    /**
     * Expands one account member by its range code, such as the member alone or its descendants
     * per RangeEnum, and appends every matched number to the shared list. Duplicates across
     * overlapping ranges are kept.
     */
    private void fillScopeNumber(long modelId, List<String> scopeNumbers, long memberId, int scopeValue) {
        String entityNum = DimEntityNumEnum.ACCOUNT.getEntityNum();

        DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, entityNum, "id,number,longnumber");
        // Only the member number is read from the loaded account; the range item walks the model's
        // account tree itself.
        new MembRangeItem(entityNum, memberId, member.getString("number"),
                RangeEnum.getRangeByVal(scopeValue), false, modelId)
                .matchItems(c -> scopeNumbers.add(c.number));
    }

    /**
     * Queries the source amounts of one run record and accumulates the mapped amounts into the
     * shared CellSet. getMoney decides the contribution: the amount times the factor for a run, or
     * null for a recall.
     */
    private void analysisOneRecord(AnalysisParam analysisParam,
                                   DynamicObject dynamicObject,
                                   List<String> scopeNumbers,
                                   BiFunction<String, MDResultSet, BigDecimal> getMoney) {
        // 计算关系
        final String computeType = dynamicObject.getString(COMPUTE_TYPE);
        // 目标组织
        final String keyEntity = "Entity";
        final String targetEntity = dynamicObject.getString(TARGET_ORG);
        // 期间
        final String keyPeriodDimensionNum = "Period";
        final String targetPeriod = dynamicObject.getString(TARGET_PERIOD);
        // 源维度、目标维度，多个用逗号拼接，每个为维度@成员编码
        final String sourceDim = dynamicObject.getString(SOURCE_DIM);
        final String targetDim = dynamicObject.getString(TARGET_DIM);

        SQLBuilder sql = new SQLBuilder(analysisParam.modelNumber);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // Null cells are excluded, so an empty source slice produces no target cells for this
        // record.
        sql.setIncludeNull(false);
        sql.addSelectField(analysisParam.dimKeys);
        // Each source entry splits into key and number; an entry without "@" would throw
        // ArrayIndexOutOfBoundsException here.
        String[] sourceDimSplit = sourceDim.split(DIM_SPLIT);
        for (String oneDim : sourceDimSplit) {
            String[] keyAndNumber = oneDim.split(FIELD_VALUE_SPLIT);
            sql.addFilter(keyAndNumber[0], keyAndNumber[1]);
        }
        sql.addFilter("Scenario", dynamicObject.getString(SCENARIO));
        sql.addFilter("Year", dynamicObject.getString(YEAR));

        // 执行科目过滤
        if (!scopeNumbers.isEmpty()) {
            // An empty scope adds no Account filter, so every account in the source slice is
            // moved.
            sql.addFilter("Account", scopeNumbers.toArray(new String[0]));
        }

        MDResultSet mdResultSet = OlapServiceHelper.queryData(sql);

        // Entity and Period are seeded from the record's target fields, then targetdim entries are
        // added; a targetdim entry for the same key would replace them.
        Map<String, String> targetDim2Member = new HashMap<>(16);
        targetDim2Member.put(keyEntity, targetEntity);
        targetDim2Member.put(keyPeriodDimensionNum, targetPeriod);
        String[] targetDimSplit = targetDim.split(DIM_SPLIT);
        for (String oneDim : targetDimSplit) {
            String[] keyAndNumber = oneDim.split(FIELD_VALUE_SPLIT);
            targetDim2Member.put(keyAndNumber[0], keyAndNumber[1]);
        }

        while (mdResultSet.next()) {
            CellSet cellSets = analysisParam.cellSets;
            String[] dimKeys = analysisParam.dimKeys;
            String[] memberValues = new String[dimKeys.length];
            for (int i = 0; i < dimKeys.length; i++) {
                // Target members override configured dimensions; every other dimension keeps the
                // source row's member. For example, a row on Account A1 with Account→A2 configured
                // lands on A2, while its other members stay as they were.
                String memberConfig = targetDim2Member.get(dimKeys[i]);
                if (Objects.nonNull(memberConfig)) {
                    memberValues[i] = memberConfig;
                } else {
                    memberValues[i] = mdResultSet.getString(dimKeys[i]);
                }
            }

            // Reads the amount already accumulated in this cell by earlier rows or records, so
            // several source rows mapping to one target add up.
            BigDecimal money = (BigDecimal) cellSets.get(memberValues);
            BigDecimal changeMoney = getMoney.apply(computeType, mdResultSet);

            BigDecimal finalMoney = getFinalMoney(money, changeMoney);
            cellSets.set(memberValues, FacTabFieldDefEnum.FIELD_MONEY.getField(), finalMoney);
        }
    }

    /**
     * 查询全部字段
     *
     * @return
     */
    private String selectAll() {
        // Builds a select list of every property of the run-record entity, so query results expose
        // all fields, including the page dimension id alias.
        StringJoiner selectProp = new StringJoiner(",");
        for (IDataEntityProperty field : MetadataServiceHelper.getDataEntityType(ENTITY_NAME).getProperties()) {
            selectProp.add(field.getName());
        }
        return selectProp.toString();
    }

    /**
     * Per-call shared state: dimension order, the accumulating CellSet and the target model
     * number.
     */
    private static class AnalysisParam {

        private String[] dimKeys;
        private CellSet cellSets;
        private String modelNumber;

        public AnalysisParam(long modelId, Collection<DynamicObject> runObjects) {
            Map<String, String> dimensionNumMap = DimensionServiceHelper.getDimensionNumMapped(modelId);

            // dimKeys follow the key iteration order of the dimension map; CellSet columns and
            // every member array built in analysisOneRecord use this same order.
            dimKeys = dimensionNumMap.entrySet().stream()
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList())
                    .toArray(new String[0]);

            // One measure only, the money field; the set is flagged as not coming from a query
            // before any cells are added.
            cellSets = new CellSet(dimKeys, new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            cellSets.setFromQuery(false);

            // No records leaves modelNumber null.
            runObjects.stream().findFirst().ifPresent(runObject -> modelNumber = runObject.getString(MODEL_NUMBER));
        }
    }

    /**
     * Fields that identify a target slice: model, target org, scenario, year and target period;
     * records equal on all five write to overlapping cells.
     */
    private static final String[] commDim = new String[]{MODEL_NUMBER, TARGET_ORG, SCENARIO, YEAR, TARGET_PERIOD};

    /**
     * 更新状态
     *
     * @param dimPageObjects
     */
    private void updateCalcStatus(Collection<DynamicObject> dimPageObjects) {
        // Groups org ids by target period, so there is one batch status update per period. Both
        // the target org and its parent are flagged; a multimap keeps duplicates when page
        // dimensions share orgs.
        ArrayListMultimap<Long, Long> period2Org = ArrayListMultimap.create();
        for (DynamicObject dimPageObject : dimPageObjects) {
            // 目标组织、期间对应的合并更新状态标记失效
            long tarOrgId = InvCasePageDimService.getTarOrgId(dimPageObject);
            long tarParentOrgId = InvCasePageDimService.getTarParentOrgId(dimPageObject);
            long tarPeriodId = InvCasePageDimService.getTarPeriodId(dimPageObject);

            period2Org.put(tarPeriodId, tarOrgId);
            period2Org.put(tarPeriodId, tarParentOrgId);
        }
        long modelId = (long) ctx.getModel().getId();
        long scenarioId = (long) ctx.getScenario().getId();
        long yearId = (long) ctx.getFy().getId();

        // Scenario and year come from the context rather than from each page dimension, so every
        // page dimension must belong to the context's scenario and year.
        period2Org.keySet().forEach(tarPeriodId -> {
            MergeStatusHelper.batchUpdateCalcStatus(modelId, scenarioId, yearId, tarPeriodId,
                    period2Org.get(tarPeriodId));
        });
    }

    /**
     * Null-tolerant addition: 100 + 20 gives 120, null + 20 gives 20, 100 + null gives 100, and
     * null + null stays null.
     */
    private BigDecimal getFinalMoney(BigDecimal money, BigDecimal changeMoney) {

        if (Objects.isNull(money) && Objects.nonNull(changeMoney)) {
            return changeMoney;
        }
        if (Objects.nonNull(money) && Objects.nonNull(changeMoney)) {
            return money.add(changeMoney);
        }
        return money;
    }
}
