/*
 * Saves a batch of report adjustments in two passes over the same id list: first the adjustments
 * whose sourcetype is not LINK, then the LINK ones. Each pass narrows the inherited pkids and runs
 * the base flow. dealAdjustDatas collects each header with its rows into the context under
 * RPTADJUST_RECORDS, and afterExcute turns them into the saved result. In that last step it
 * rebuilds linkage rows (source pass only), optionally generates rate-difference rows and resets
 * sequence numbers, and checks balance. It then stamps status and operator fields, deletes old
 * difference rows, and bulk-saves headers and rows. Errors and success ids from both passes are
 * gathered in op.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.exception.CvtExchangeException;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class AdjustSaveOperation extends AdjustFlowOperation {
    private static final String toCreateRiffStr = "toCreateRiffIds";

    /**
     * Context user-object key under which dealAdjustDatas stores each header paired with its row
     * list, read back in afterExcute.
     */
    private static final String RPTADJUST_RECORDS = "rptadjust_records";

    /**
     * Source types that dealOperData keeps on save; any other source type is rewritten to MANUAL.
     */
    public static final Set<Integer> NOCHANGESOURCETYPESET = Collections.unmodifiableSet(new HashSet<Integer>(5) {{
        add(ElimRptAdjSourceTypeEnum.CONTINUE.getValue());
        add(ElimRptAdjSourceTypeEnum.LINK.getValue());
        add(ElimRptAdjSourceTypeEnum.SHARE.getValue());
        add(ElimRptAdjSourceTypeEnum.CHARGE.getValue());
        add(ElimRptAdjSourceTypeEnum.IMPORT.getValue());
        add(ElimRptAdjSourceTypeEnum.COPY.getValue());
    }});

    /**
     * True during the first pass (non-LINK adjustments) and false during the second; it gates
     * linkage rebuilding and the balance check.
     */
    private boolean isSource;
    /**
     * Accumulates errors and success ids from both passes, because the base operation result is
     * cleared after each pass.
     */
    protected OperationResult op = new OperationResult();
    /**
     * Keeps the full id list given by the caller, while pkids is replaced by the subset that each
     * pass selects.
     */
    private final List<Long>  allElimIds;
    protected AdjustDataSaveParam dataSaveParam;
    /**
     * Stays null when automatic rate-difference creation is off or its service could not be built;
     * generateAdjustRateDiff checks for null.
     */
    private AdjustRateDiffCreateService rateDiff;

    public AdjustSaveOperation(Long modelId, List<Long> pkids, AdjustDataSaveParam dataSaveParam) {
        super(modelId, pkids, AdjustOperTypeEnum.SAVEOPERATION);
        this.dataSaveParam = dataSaveParam;
        this.allElimIds = pkids;

        op.setBillCount(pkids.size());
        // If the service constructor throws KDBizException, the message is only logged and saving
        // goes on without rateDiff.
        if (dataSaveParam.isAutoCreateRiff()) {
            try {
                rateDiff = new AdjustRateDiffCreateService(modelId, getScene(), getYear(), getPeriod());
            } catch (KDBizException e) {
                log.info(e.getMessage());
            }
        }
    }

    @Override
    protected void beforeExcute() {
        // Default target status; afterExcute picks COMMIT or SAVE on its own from dataSaveParam.
        tarStatus = RptAdjustStatusEnum.SAVE;
    }

    @Override
    public void excute() {
        // Non-LINK adjustments run first, so linkage rows they rebuild exist before the LINK
        // adjustments are processed in the second pass.
        this.excuteBySourceType(true);
        this.excuteBySourceType(false);

        setOp(op);
    }

    protected void writeLog(OperationResult operationResult) {
        writeOperationLog(operationResult, getModelId(), allElimIds, tarStatus.text());
    }

    /**
     * 执行
     *
     * @param isSource 是否是来源会计事项
     */
    protected void excuteBySourceType(boolean isSource) {
        // Stored in a field so later hooks of this pass (checkBalance, generateLinkageData) can
        // see which pass is running.
        this.isSource = isSource;

        // 筛选出 联动生成的和非联动生成来源的
        QFBuilder qb = new QFBuilder();
        qb.add("id", "in", allElimIds);
        // With LINK's value, isSource true selects sourcetype != LINK and false selects sourcetype
        // = LINK, so every id lands in exactly one pass.
        qb.add("sourcetype", isSource ? "!=" : "=", Integer.toString(ElimRptAdjSourceTypeEnum.LINK.getValue()));

        // Narrows pkids to this pass's ids before the base flow runs; an empty result skips the
        // pass entirely.
        setPkids(QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", qb.toArray(), null, -1)
                .stream().map(p -> ((Long) p)).collect(Collectors.toList()));

        if (getPkids().size() > 0) {
            super.excute();
            // Copies this pass's errors and successes into op before clearing, so the second pass
            // starts with an empty operation result.
            op.getAllErrorInfo().addAll(getOperationResult().getAllErrorInfo());
            op.getSuccessPkIds().addAll(getOperationResult().getSuccessPkIds());
            clearOperationRseult();
        }
    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        // Marks the header as successful so isEnable accepts it in later steps.
        long id = adjustDy.getLong("id");
        if (!getOperationResult().getSuccessPkIds().contains(id)) {
            getOperationResult().getSuccessPkIds().add(id);
        }
        // Headers with no rows are not recorded, so afterExcute neither checks nor saves them.
        if (isEnable(id) && adjustDatas.size() > 0) {
            actx.addUserObject(RPTADJUST_RECORDS, Pair.onePair(adjustDy, adjustDatas));
        }
    }

    /**
     * 处理操作人数据，操作时间数据
     */
    private void dealOperData(DynamicObject newElim, String status) {
        // 保存将所有的操作时间人置为null
        newElim.set("submitter", null);
        newElim.set("submittime", null);

        newElim.set("cancelsubmitter", null);
        newElim.set("cancelsubmittime", null);

        newElim.set("ratifier", null);
        newElim.set("ratifytime", null);

        newElim.set("cancelratifier", null);
        newElim.set("cancelratifytime", null);

        newElim.set("reviewer", null);
        newElim.set("reviewtime", null);

        newElim.set("callbacker", null);
        newElim.set("callbacktime", null);

        // 保存操作 都被操作为 最新的修改和修改时间
        newElim.set("modifier", null);
        newElim.set("modifytime", null);
        // Modifier and time are nulled with the other operator fields, then set again below to the
        // current user and now, so every save stamps the latest editor.
        newElim.set("status", status);

        // 清空空间传参
        newElim.set("spreadjson", null);
        newElim.set("data", null);

        newElim.set("modifier", actx.getUser());
        newElim.set("modifytime", TimeServiceHelper.now());
        // Submitter and submit time are filled only when the target status is COMMIT; otherwise
        // they stay cleared.
        if (RptAdjustStatusEnum.COMMIT.status().equals(status)) {
            newElim.set("submitter", actx.getUser());
            newElim.set("submittime", TimeServiceHelper.now());
        }

        // 来源类型不在不可变更的来源类型集合中时，设置为手工填报
        if (!NOCHANGESOURCETYPESET.contains(newElim.getInt("sourcetype"))) {
            newElim.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
        }
    }

    /**
     * Replaces the row list in place with the service's result, so the same list held in the
     * adjusts map is what afterExcute saves.
     */
    protected void createRow4RateDiff(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        try {
            List<DynamicObject> riffs = rateDiff.createRateDiffSingleElim(adjustDatas, adjustDy.getBoolean("multiplecurrency"));
            adjustDatas.clear();
            adjustDatas.addAll(riffs);
        } catch (CvtExchangeException e) {
            // The message is taken from toString with the exception's class-name prefix cut off.
            addErrorOper(adjustDy.getString("number"), adjustDy.getLong("id"), e.toString().substring(CvtExchangeException.class.getName().length() + 1));
        } catch (Exception e) {
            addErrorOper(adjustDy.getString("number"), adjustDy.getLong("id"), String.format(ResManager.loadKDString("生成汇率折算差失败，失败原因：%s", "AdjustSaveOperationService_14", "fi-bcm-business", new Object[0]), ThrowableHelper.toString(e)));
        }
    }

    /**
     * Only the source pass checks balance; in the LINK pass this always returns true. A failed
     * check adds a warning and makes afterExcute save the header as TEMPSAVE instead of the target
     * status.
     */
    private boolean checkBalance(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        boolean isBalance = true;
        String balanceType = adjustDy.getString("balancetype");
        if (isSource()) {// 联动生成的分录不做平衡校验
            long cvtbeforecurrencyid = adjustDy.getLong("cvtbeforecurrency.id");
            boolean isSucess = AdjustmentServiceHelper.checkAdjustDataBalance(getModelId(), balanceType, adjustDatas, cvtbeforecurrencyid, adjustDy.getBoolean("multiplecurrency"));
            if (!isSucess) {
                addWarnOper(adjustDy.getString("number"), adjustDy.getLong("id"), ResManager.loadKDString("分组失败或者借贷不平衡，已自动转为暂存，请检查。", "AdjustSaveOperationService_15", "fi-bcm-business", new Object[0]));
                isBalance = false;
            }
        }
        return isBalance;
    }

    /**
     * Groups the context's bcm_rptadjustdata rows by adjust id, keeping only enabled ids not
     * already in the argument, then adds them to the argument map and returns it. Entries already
     * passed in win over grouped rows.
     */
    private Map<Long, List<DynamicObject>> mergeAdjustData(Map<Long, List<DynamicObject>> needUpdateAdjustIds) {
        Map<Long, List<DynamicObject>> adjustDataTemps = actx.getUserObject("bcm_rptadjustdata").stream().map(e -> (DynamicObject) e)
                .filter(e -> !needUpdateAdjustIds.containsKey(e.getLong("adjust.id")) && isEnable(e.getLong("adjust.id")))
                .collect(Collectors.groupingBy(a->a.getLong("adjust.id")));
        adjustDataTemps.putAll(needUpdateAdjustIds);
        needUpdateAdjustIds.putAll(adjustDataTemps);
        return needUpdateAdjustIds;
    }

    @Override
    protected void afterExcute() {
        try {
            // With no successful id the method returns at once, but the finally block still clears
            // the context and writes the log.
            if (getOperationResult().getSuccessPkIds() == null || getOperationResult().getSuccessPkIds().size() <= 0) {
                return;
            }

            // Keys the recorded pairs by header id; each pair's row list is mutated in place by
            // the steps below.
            Map<Long, Pair<DynamicObject, List<DynamicObject>>> adjusts = actx.getUserObject(RPTADJUST_RECORDS).stream().map(e -> (Pair<DynamicObject, List<DynamicObject>>) e).collect(Collectors.toMap(k -> k.p1.getLong("id"), v -> v));

            // Linkage rebuilding runs before rate-difference generation, so difference rows are
            // computed from the reloaded linkage rows.
            generateLinkageData(adjusts);
            generateAdjustRateDiff(adjusts);
            if (dataSaveParam.isResetGmSeq()) {
                adjusts.forEach((adjustId, adjustPair) -> {
                    if (isEnable(adjustId)) {
                        AdjustConvertUtil.resetSeq(adjustPair.p2);
                    }
                });
            }

            // Target status for balanced headers: COMMIT when auto-submit is on, otherwise SAVE.
            String tarStatus = dataSaveParam.isAutoSubmit() ? RptAdjustStatusEnum.COMMIT.status() : RptAdjustStatusEnum.SAVE.status();
            List<DynamicObject> adjustHeaderList = new ArrayList<>(adjusts.size());
            List<DynamicObject> adjustDataList = new ArrayList<>(adjusts.size());
            List<Long> needDelRateDiffList = new ArrayList<>();
            adjusts.forEach((adjustId, adjustPair) -> {
                // Headers whose row list became empty in the steps above are skipped and get no
                // success entry.
                if (isEnable(adjustId) && !adjustPair.p2.isEmpty()) {
                    boolean isBalance = checkBalance(adjustPair.p1, adjustPair.p2);
                    dealOperData(adjustPair.p1, isBalance ? tarStatus : RptAdjustStatusEnum.TEMPSAVE.status());
                    adjustPair.p2.forEach(entry -> AdjustOperationHelper.fillAdjustDataOfOlapOrg(getModelNum(), adjustPair.p1.getString("process"), entry));

                    // Headers saved with auto rate-difference on are listed so their old currency-
                    // and rate-difference rows are deleted before the new rows are saved.
                    if (dataSaveParam.isAutoCreateRiff()) {
                        needDelRateDiffList.add(adjustId);
                    }

                    adjustHeaderList.add(adjustPair.p1);
                    adjustDataList.addAll(adjustPair.p2);
                    addSuccessOper(adjustId);
                }
            });

            if (dataSaveParam.isAutoCreateRiff() && !needDelRateDiffList.isEmpty()) {
                // Deletes by entry row type only, so other rows of these headers stay in the
                // database and are overwritten by the save below.
                DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter[]{
                        new QFilter("adjust", "in", needDelRateDiffList),
                        new QFilter("entryrowtype", "in", new String[]{
                                AdjustEntryRowTypeEnum.ENTRYROWTYPE_CURR_DIFF.getValue() + "",
                                AdjustEntryRowTypeEnum.ENTRYROWTYPE_RATE_DIFF.getValue() + ""})
                });
            }

            // Headers are saved before rows; each save runs only when its list is non-empty.
            if (!adjustHeaderList.isEmpty()) {
                SaveServiceHelper.save(adjustHeaderList.toArray(new DynamicObject[0]));
            }
            if (!adjustDataList.isEmpty()) {
                SaveServiceHelper.save(adjustDataList.toArray(new DynamicObject[0]));
            }
        } finally {
            // Runs even if a step above throws, so the next pass does not see this pass's headers
            // and rows in the context.
            actx.getUserObject().removeAll("bcm_rptadjust");
            actx.getUserObject().removeAll("bcm_rptadjustdata");
            writeLog(op);
        }
    }

    /**
     * When automatic generation is on but rateDiff is null, one warning is added against id 0 and
     * no header gets difference rows.
     */
    private void generateAdjustRateDiff(Map<Long, Pair<DynamicObject, List<DynamicObject>>> adjusts) {
        if (dataSaveParam.isAutoCreateRiff()) {// 开启了自动生成汇率折算差时执行
            if (rateDiff == null) { // 未找到变动类型
                addWarnOper(ResManager.loadKDString("体系维度", "AdjustSaveOperation_2", "fi-bcm-business", new Object[0]), 0L, ResManager.loadKDString("没有找到用于汇率差生成的变动类型。", "AdjustSaveOperation_2", "fi-bcm-business", new Object[0]));
                return;
            }
            if (adjusts != null && !adjusts.isEmpty()) {
                adjusts.forEach((adjustId, adjust) -> {
                    if (isEnable(adjustId)) {
                        createRow4RateDiff(adjust.p1, adjust.p2);
                    }
                });
            }

        }
    }

    /**
     * Rebuilds linkage rows for qualifying source headers and swaps each header's row list for
     * rows reloaded from the database. Example: source 100 linked to 200 gives a loaded set {100,
     * 200}, and rows of both adjust 100 and adjust 200 end up in header 100's list.
     */
    private void generateLinkageData(Map<Long, Pair<DynamicObject, List<DynamicObject>>> adjusts) {
        if (!isSource() || adjusts.isEmpty()) {
            return;
        }

        // Read once, because the filter below tests it for every header.
        boolean isCM017 = isCM017();

        // A header qualifies when it is enabled and its linkcreatetype is not COMMONADJUST. It
        // also needs either the rebuild flag set, or CM017 off together with linkcreatetype
        // AUTOCREATEADJUST.
        Map<Long, DynamicObject> ids = adjusts.values().stream()
                .map(e -> e.p1).filter(adjustDy -> {
                    return isEnable(adjustDy.getLong("id")) &&
                            !AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(adjustDy.getString("linkcreatetype"))
                            && (dataSaveParam.isRebuildLinkMap()
                            || (!isCM017 && AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(adjustDy.getString("linkcreatetype"))));
                })
                .collect(Collectors.toMap(k -> k.getLong("id"), k -> k));

        if (!ids.isEmpty()) {
            LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(), getYear(), getScene(), getPeriod(), ids.keySet(), dataSaveParam.isKeepMotify());
            LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();

            // 验证维度是否完整
            ids.forEach((k, v) -> {
                // An incomplete linkage only adds a warning; the header is still saved.
                if (!linkageDataCollector.createLinkageIsOk(k)) {
                    addWarnOper(v.getString("number"), v.getLong("id"), ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面维护再重新保存或提交。", "AbstractRptAdjustDraftBasePlugin_92", "fi-bcm-business", new Object[0]));
                }
            });

            Map<Long, Long> sourceId2LinkageIdMap = linkageDataCollector.getSourceId2LinkageIdMap();
            // 查询生成后的联动分录
            Set<Long> sets = new HashSet<>(sourceId2LinkageIdMap.keySet());

            // Both source ids and their linkage ids are loaded, so one query returns the source
            // rows and the generated linkage rows.
            sets.addAll(sourceId2LinkageIdMap.values());
            // 将联动分录放入存储
            DynamicObject[] rptadjustdatas = BusinessDataServiceHelper.load("bcm_rptadjustdata",
                    String.join(",", EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet()),
                    new QFilter[]{new QFilter("adjust", "in", sets)}, null);

            Map<Long, List<DynamicObject>> listMap = new HashMap<>(sourceId2LinkageIdMap.size());
            if (rptadjustdatas != null && rptadjustdatas.length > 0) {
                Map<Long, Long> linkageId2SourceId = new HashMap<>();
                sourceId2LinkageIdMap.forEach((k, v) -> {
                    // A zero linkage id means no linkage adjustment, so it is kept out of the
                    // reverse map.
                    if (v != 0) {
                        linkageId2SourceId.put(v, k);
                    }
                });

                for (DynamicObject rptadjustdata : rptadjustdatas) {
                    long adjustId = rptadjustdata.getLong("adjust.id");
                    // A row's adjust id is kept if it is a source id, otherwise mapped back to its
                    // source; rows matching neither map to 0 and are dropped.
                    adjustId = sourceId2LinkageIdMap.containsKey(adjustId) ? adjustId : linkageId2SourceId.getOrDefault(adjustId, 0L);
                    if (adjustId != 0) {
                        listMap.computeIfAbsent(adjustId, e -> new ArrayList<>()).add(rptadjustdata);
                    }
                }
            }

            // Headers with no loaded rows keep their original row list unchanged.
            for (Map.Entry<Long, List<DynamicObject>> entry : listMap.entrySet()) {
                Pair<DynamicObject, List<DynamicObject>> adjustPair = adjusts.get(entry.getKey());
                if (adjustPair != null) {
                    // Clearing and refilling the same list keeps the pair object shared with
                    // afterExcute.
                    adjustPair.p2.clear();
                    adjustPair.p2.addAll(entry.getValue());
                }
            }
        }
    }

    /**
     * 构造保存联动分录
     */
    protected void doRebuildLinkMap(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        // Handles one header: rebuilds its linkage and puts the reloaded linkage rows in place of
        // the old linkage-type rows in adjustDatas. Any exception becomes an error entry for that
        // header.
        try {
            long adjustId = adjustDy.getLong("id");
            LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(), getYear(), getScene(), getPeriod(), Sets.newHashSet(adjustId), dataSaveParam.isKeepMotify());
            // 查询生成后的联动分录
            LinkageDataCollector linkageDataCollector;
            linkageDataCollector = linkageMappingService.rebuildLinkage();
            // 验证维度是否完整
            if (!linkageDataCollector.createLinkageIsOk(adjustId)) {
                addWarnOper(adjustDy.getString("number"), adjustDy.getLong("id"), ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面维护再重新保存或提交。", "AbstractRptAdjustDraftBasePlugin_92", "fi-bcm-business", new Object[0]));
            }

            // 移除已有的联动相关分录
            List<Integer> entrySource = Arrays.asList(2, 4, 6);
            // Rows whose entrysource is 2, 4 or 6 are taken out before reloaded linkage rows are
            // added, so they are not held twice.
            adjustDatas.removeIf(entry -> entrySource.contains(entry.getInt("entrysource")));

            Map<Long, Long> sourceId2LinkageIdMap = linkageDataCollector.getSourceId2LinkageIdMap();
            // 查询生成后的联动分录
            Set<Long> sets = new HashSet<>(sourceId2LinkageIdMap.keySet());
            sets.addAll(sourceId2LinkageIdMap.values());
            // 将联动分录放入存储
            DynamicObject[] rptadjustdatas = BusinessDataServiceHelper.load("bcm_rptadjustdata",
                    String.join(",", EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet()),
                    new QFilter[]{new QFilter("adjust", "in", sets),
                            new QFilter("entrySource", "in", EntrySourceEnum.getLinkListToString())}, null);

            // 移除已有的联动相关分录
            adjustDatas.removeIf(entry -> entrySource.contains(entry.getInt("entrysource")));
            // Loaded rows are appended to the caller's list; an empty or null result leaves only
            // the non-linkage rows.
            if (rptadjustdatas != null && rptadjustdatas.length > 0) {
                Collections.addAll(adjustDatas, rptadjustdatas);
            }
        } catch (Exception e) {
            addErrorOper(adjustDy.getString("number"), adjustDy.getLong("id"), String.format(ResManager.loadKDString(
                    "生成联动分录失败，失败原因如下 ：%s "
                    , "AdjustSaveOperationService_17", "fi-bcm-formplugin", new Object[0]), AdjustmentServiceHelper.toString_Adj(e)));
        }
    }

    @Override
    protected boolean needBatchExcute() {
        // Batch execution is requested only when the context holds more than 5000
        // bcm_rptadjustdata rows; a missing key gives false.
        return actx.getUserObject().containsKey("bcm_rptadjustdata") && actx.getUserObject("bcm_rptadjustdata").size() > 5000;
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.SAVEOPERATION;
    }

    private boolean isCM017() {
        // Model-level boolean config read each call; generateLinkageData uses it to exclude
        // AUTOCREATEADJUST headers unless a rebuild is requested.
        return ConfigServiceHelper.getBoolParam(getModelId(), "CM017");
    }

    protected boolean isSource() {
        return isSource;
    }

    /**
     * An id counts as enabled only while it is in the current pass's success ids, so headers that
     * failed earlier steps are skipped by every later step.
     */
    protected boolean isEnable(Long id) {
        return getOperationResult().getSuccessPkIds().contains(id);
    }
}
