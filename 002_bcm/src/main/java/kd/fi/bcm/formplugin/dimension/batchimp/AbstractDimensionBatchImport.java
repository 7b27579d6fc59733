/*
 * Runs a batched import of dimension members from spreadsheet rows. Each batch handed to save goes
 * through four steps in order. First, member ids are attached according to the import type. Next,
 * every row is checked by a weight-ordered chain of validators. The rows that pass are then
 * inserted, overridden, or overridden with insertion as the fallback. Finally one result is
 * reported per surviving row. initImportContext must run first (through beforeImport): it loads
 * the model and dimension, registers the DimensionImportContext and builds the validator and
 * handler lists that every later step reads. Inserts and overrides each run in their own new
 * transaction; outside dry runs they also push member numbers to the OLAP cube, refresh the
 * per-batch database cache and call the post-import handlers. afterImport resyncs share structures
 * and leaf flags, starts an aggregation rebuild and, for a dry run, stores the simulated results
 * and imported rows in the app cache, then clears the import context.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.webapi.DefaultOperate;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapPresetHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.LocalCacheHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.dimension.batchimp.bos.BcmBatchImportPlugin;
import kd.fi.bcm.formplugin.dimension.batchimp.event.FailLogSubscriber;
import kd.fi.bcm.formplugin.dimension.batchimp.event.ImportEventHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.event.ImportFinishEvent;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.CommonPostImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.EntityPostImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.IDimensionImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.PermClassImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionDependencyResolver;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportBillIndexWrap;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.CacheStoreManager;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.plugins.lastimportlist.HistoryRecord;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.CheckFieldNullValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.CircleValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.DataIntegrationValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.DynamicSettingValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.LastLogicValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.MemberAssignmentPermissionValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.MemberNumExistValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.MemberPermisionValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ModelAndDimensionConsistentValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.NonShareMemberValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.PageHasPermClassAllowInValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ParentNumberExistAndSetValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.PropertyValueValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ShareMemberValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ShieldRuleContentValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.SupportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.SystemMemberValidator;
import kd.fi.bcm.formplugin.impexport.BillResult;

public abstract class AbstractDimensionBatchImport extends BcmBatchImportPlugin implements IOperationLog {

    protected static final Log LOG = LogFactory.getLog(AbstractDimensionBatchImport.class);

    // 超时时间 7天
    protected int timeout = 604800;

    /**
     * Tree entity that rows are persisted to, derived from the import form id in setContext; it
     * also drives id generation, the local cache keys and the log prefix.
     */
    protected String entityName;

    /**
     * Model and dimension state is filled once by initImportContext and then read by the parallel
     * validation and assembly work, the OLAP calls and the cache keys; 0 and null mean not loaded
     * yet.
     */
    protected volatile long modelId = 0L;
    protected volatile DynamicObject model = null;
    protected String appId;
    /**
     * Application flags derived once from the app id in setContext.
     */
    protected boolean isEPMapp = false;
    protected boolean isBGMD = false;
    protected boolean isCM = false;
    protected boolean isRpt = false;
    /**
     * Passed unchanged into the DimensionImportContext built by initImportContext.
     */
    protected boolean isModelManager;

    protected volatile long dimensionId = 0L;
    protected volatile DynamicObject dimension = null;

    /**
     * Column keys used only when the Account dimension is overridden: the stored number column of
     * bcm_accountscale and the spreadsheet column that carries the scale.
     */
    private static final String ACCOUNTNUMBER="accountnumber";
    private static final String ACCOUNTSCALE="accountscale";

    /**
     * Entity of the non-tree member record, taken from the subclass through getMemberName;
     * insertion creates one such record per new row.
     */
    private String memberEntityName;

    /**
     * Concurrent map handed to the DimensionImportContext, so code running on the worker threads
     * of the parallel steps can share it; this class only passes it along.
     */
    protected final Map<String, String> newMembNums = new ConcurrentHashMap<>(16);
    /**
     * Counts calls to save, so the first batch logs as 1; it is used only by genLogPrefix.
     */
    private int curBatch = 0;
    /**
     * Built in initImportContext: validators end up sorted by descending weight, handlers keep
     * registration order plus any subclass changes.
     */
    protected List<IDimensionImportValidator> validators;
    protected List<IDimensionImportHandler> handlers;

    /**
     * Accumulates the validated rows of every batch for the whole import; afterImport serializes
     * it only in dry-run mode.
     */
    private final Set<ImportBillData> allImportBills = new HashSet<>(10);

    private String getOperationImport() {
        return ResManager.loadKDString("导入", "AbstractDimensionBatchImport_0", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("导入成功", "AbstractDimensionBatchImport_1", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusFail() {
        return ResManager.loadKDString("导入失败", "AbstractDimensionBatchImport_2", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * The KeyFields check is a substring test and applies only when the option is non-empty, so
     * "number,name" passes while "name" alone throws before any row is read.
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);

        //只支持number作为核心字段
        String keyFields = (String) ctx.getOption().get("KeyFields");
        if (StringUtils.isNotEmpty(keyFields) && !keyFields.contains("number")) {
            throw new KDBizException(ImportMsgUtils.onlySupportNumberAsUniqueKey());
        }

        // replaceAll swaps every occurrence of "imp", so a form id such as "abc_memberimp" becomes
        // "abc_membertree".
        this.entityName = ctx.getBillFormId().replaceAll("imp", "tree");
        this.memberEntityName = getMemberName();
        this.appId = ctx.getAppId();
        this.isEPMapp = ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGMByApp(appId);
        this.isBGMD = ApplicationTypeEnum.BGMD.appnum.equals(appId);
        this.isCM = ApplicationTypeEnum.CM.appnum.equals(appId);
        this.isRpt = ApplicationTypeEnum.RPT.appnum.equals(appId);
        return this;
    }

    public String getDefaultKeyFields(){
        return "number";
    }


    @Override
    protected int getBatchImportSize(){
        // Overrides the base batch size with 1,000,000; the rows per save are still limited by
        // filterFromLeftRowDatas, which budgets against getMaxSaveBatchSize.
        return 1000000;
    }

    /**
     * Allows 600 rows per recommended CPU thread: with 4 threads the limit is 2,400 rows, while 8
     * threads would give 4,800 and are capped to 4,000.
     */
    protected int getMaxSaveBatchSize() {
        //使用动态batch参数
        int expectSize = BatchProcessHelper.CPU_SCENE_RECOMMEND_THREAD * 600;
        //不能超过4000
        return Math.min(expectSize, 4000);
    }

    @Override
    protected boolean isForceBatch(){
        return true;
    }

    @Override
    public AbstractOperateWebApi getSaveWebApi() {
        return new DefaultOperate();
    }


    @Override
    public void beforeImport(){
        // initImportContext runs after the base preparation so ctx and its options are available;
        // it throws KDBizException when the model or dimension option is missing or cannot be
        // loaded.
        super.beforeImport();
        initImportContext();
    }

    /**
     * Example of one batch: rows r1, r2 and r3, with r2 failing validation. r2 is logged, removed
     * from rowdatas and reported as a failure event. r1 and r3 get BillResult indexes 0 and 1, and
     * saveBatch returns entries sorted to those same indexes, so result i always describes
     * validated row i.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 存储logger对象，供后续使用
        FailLogSubscriber.importLogger.set(logger);
        // Incremented before any logging, so every log line of this batch carries the new batch
        // number.
        curBatch++;
        int batchSize = rowdatas.size();
        LOG.info(genLogPrefix("ready") + "size: " + batchSize);
        long sTick = System.currentTimeMillis();
        try {
            // Ids must be attached first, because the insert and override assembly later read the
            // id and existing record that this step stores in each row's extension props.
            beforeValidation(rowdatas);

            // Tick counters are reset only when debug logging is on, matching the statistics
            // printed after validation; validators that are not AbstractDimensionImportValidator
            // keep no counters.
            if (LOG.isDebugEnabled()) {
                validators.forEach(x -> {
                    if (x instanceof AbstractDimensionImportValidator) {
                        ((AbstractDimensionImportValidator) x).clearTick();
                    }
                });
            }


            // Validation runs in parallel CPU-bound chunks; each row yields empty on success or
            // its first failure message, and the loop below pairs row i with result i.
            List<Optional<String>> allValidateResults =
                    BatchProcessHelper.batchHandle(rowdatas, 800, 600, this::validateBatchBills, null, BatchProcessHelper.Scene.CPU);

            if (LOG.isDebugEnabled()) {
                validators.forEach(x -> {
                    if (x instanceof AbstractDimensionImportValidator) {
                        int checkCnt = ((AbstractDimensionImportValidator) x).getTotalCheckCnt();
                        long totalTick = ((AbstractDimensionImportValidator) x).getTotalTick();
                        //仅当平均耗时大于半毫秒才输出日志
                        if (1.0 * totalTick / checkCnt > 0.5) {
                            // Example: 1,000 checks costing 800 units average 0.8 and are printed,
                            // while 1,000 checks costing 300 units average 0.3 and are suppressed.
                            LOG.info(String.format("%s validate-statistic: %s, cost(thread time units) time: %s", genLogPrefix("validator.tick " + x.getClass().getSimpleName()), checkCnt, totalTick));
                        }
                    }
                });
            }



            List<BillResult> savedBillResults = new ArrayList<>(16);
            List<ImportBillData> validatedBillData = new ArrayList<>(16);

            // Failed rows are removed through the iterator, so after this loop the caller's
            // rowdatas holds only rows sent on to saving; index keeps counting original positions
            // for the validation results.
            Iterator<ImportBillData> rowDataIter = rowdatas.iterator();
            int index = 0;
            int validIndex = 0;

            while (rowDataIter.hasNext()) {
                ImportBillData data = rowDataIter.next();
                Optional<String> validMsg = allValidateResults.get(index);
                if (validMsg.isPresent()) {
                    // 校验失败的行先记录错误日志，并从本批数据中移除
                    logger.log(data.getStartIndex(), validMsg.get()).fail();
                    rowDataIter.remove();
                    // Rejected rows get a failure finish event carrying the member number, just as
                    // saved rows get one after saveBatch below.
                    ImportEventHelper.sendImportFinishEvent(new ImportFinishEvent(ImportFinishEvent.ImportStatus.FAIL, modelId, dimensionId, data.getData().getString("number")));
                } else {
                    validatedBillData.add(data);
                    BillResult result = new BillResult();
                    // validIndex counts only accepted rows, matching the list indexes that
                    // ImportBillIndexWrap assigns inside saveBatch.
                    result.setIndex(validIndex++);
                    result.setNumber(data.getData().getString("number"));
                    result.setSucess(true);
                    result.setData(data.getData());
                    savedBillResults.add(result);
                }

                index++;
            }
            LOG.info(genLogPrefix("validation") + String.format("batchSize: %s, cost time: %s", batchSize, (System.currentTimeMillis() - sTick)));

            // Added after failed rows were removed, so only validated rows reach the dry-run
            // export in afterImport.
            allImportBills.addAll(rowdatas);

            long duTick = System.currentTimeMillis();
            List<ImportResultEntry> resultEntries = new ArrayList<>(validatedBillData.size());

            // Skipped when the whole batch failed validation; resultEntries then stays empty,
            // which matches the empty savedBillResults and passes the size check.
            if (!validatedBillData.isEmpty()) {
                resultEntries = saveBatch(validatedBillData);
                // resultEntries is sorted by list index, so entry i and savedBillResults i
                // describe the same row; a failed save only turns that row's BillResult
                // unsuccessful and copies the error message.
                for (int i = 0; i < resultEntries.size(); i++) {
                    if (resultEntries.get(i).isErr()) {
                        savedBillResults.get(i).setSucess(false);
                        savedBillResults.get(i).setMessage(resultEntries.get(i).getErrMsg());
                    }
                    ImportEventHelper.sendImportFinishEvent(new ImportFinishEvent(resultEntries.get(i).isErr() ? ImportFinishEvent.ImportStatus.FAIL : ImportFinishEvent.ImportStatus.SUCCESS,
                            modelId, dimensionId, savedBillResults.get(i).getNumber()));
                }
            }
            LOG.info(genLogPrefix("dataUpdated") + String.format("size: %s, cost time: %s", validatedBillData.size(), (System.currentTimeMillis() - duTick)));

            // Guards the index pairing used above and below; a mismatch aborts the batch with an
            // exception rather than reporting results against the wrong rows.
            if (savedBillResults.size() != resultEntries.size()) {
                throw new IllegalStateException("the count of saved result not equals the process count");
            }

            long puTick = System.currentTimeMillis();

            // afterSaveBatch is an empty hook here; it is skipped in dry runs and receives failed
            // entries too, so an override must check isErr itself.
            if (!ImportContextHolder.isDryRun()) {
                afterSaveBatch(validatedBillData, resultEntries);
            }


            ApiResult apiResult = new ApiResult();
            List<Map<String, Object>> apiResultData = new ArrayList<>(10);
            // success is set to false as soon as any row failed, yet every row, failed or not,
            // still contributes its map to the data list.
            for (int i = 0; i < savedBillResults.size(); i++) {
                if (resultEntries.get(i).isErr()) {
                    apiResult.setSuccess(false);
                }
                apiResultData.add(savedBillResults.get(i).toMap());
            }
            apiResult.setData(apiResultData);
            LOG.info(genLogPrefix("postUpdated") + String.format("size: %s, cost time: %s", validatedBillData.size(), (System.currentTimeMillis() - puTick)));
            return apiResult;
        } finally {
            LOG.info(genLogPrefix("finished") + String.format("cost: %s", +System.currentTimeMillis() - sTick));
        }
    }

    /**
     * 空实现，不执行父类的日志统计
     */
    @Override
    protected void beforeEndLogStatistic(ImportLogger logger) {
    }


    @Override
    protected void afterImport() {
        // Ordering matters: the read-only cache is cleared first, structure syncs and the
        // aggregation rebuild run only for real imports, dry-run output is cached, and the import
        // context is removed last because the earlier steps read entity name, ids and the dry-run
        // flag from ImportContextHolder.
        super.afterImport();
        BatchImportReadOnlyCache.clear();
        // 同步副本数据
        if (!ImportContextHolder.isDryRun()) {
            // Share-member copies are resynced for the whole dimension once, after all batches
            // have been saved.
            ShareNodeStructSyncHelper.resyncShareNodeStructure(ImportContextHolder.getEntityName(),
                    ImportContextHolder.getModelId(), ImportContextHolder.getDimensionId());
            //同步往来成员的存储类型
            if ("bcm_icmembertree".equalsIgnoreCase(ImportContextHolder.getEntityName())) {
                ShareNodeStructSyncHelper.syncICNodeStorageType(ImportContextHolder.getModelId(), ImportContextHolder.getDimensionId());
            }
        }
        long sTick = System.currentTimeMillis();
        try {
            // Runs for real imports and dry runs alike; any exception is logged and swallowed, so
            // leaf syncing does not fail the finished import.
            PersistProxy.instance.syncMemberNodeIsLeaf();
        } catch (Exception e) {
            //同步失败只记录日志
            LOG.error("bcm_dimension_batch_import failed to sync member node leaf error: " + e.getMessage(), e);
        }
        if (!ImportContextHolder.isDryRun()) {
            String opName = "import.final.rebuild-agg";
            try {
                long bTick = System.currentTimeMillis();
                LOG.info(genLogPrefix(opName) + " start rebuild agg factors");
                // Rebuilds aggregation for this dimension through BatchProcessHelper.handleAsync,
                // keyed by the model and dimension numbers; an exception reaching this block is
                // logged and does not fail the import.
                BatchProcessHelper.handleAsync(() -> DynamicComputingServiceHelper.repairModelByDim(ImportHelper.getNumber(model), ImportHelper.getNumber(dimension), true));
                LOG.info(genLogPrefix(opName) + " cost time " + (System.currentTimeMillis() - bTick));
            } catch (Exception e) {
                LOG.error(genLogPrefix(opName) + "failed to rebuild:" + e.getMessage(), e);
            }
        }
        // One timestamp string is shared by every dry-run cache key below (content, rows, log id,
        // parameters, history entry), so they can be looked up together; two dry runs in the same
        // second by the same user on the same dimension produce the same keys.
        LocalDateTime nowTime = LocalDateTime.now();
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String time = df.format(nowTime);
        //将试运行的数据刷入缓存库中
        if(ImportContextHolder.isDryRun()){
            try {
                // The work store is serialized before it is cleared; if serialization or caching
                // throws, clearStore is not reached in this block.
                String serializeResult = CacheStoreManager.serializeCurrentWorkStore();
                setFileCache(serializeResult,time);
                CacheStoreManager.clearStore();
            }catch (Exception e){
                //清理失败只记录日志
                LOG.error("bcm_dimension_batch_import clear dry run cache  error: " + e.getMessage(), e);
            }
            // Extension props attached during the import, such as ids and existing records, are
            // stripped so the serialized rows hold only their data maps.
            RowDataExtUtil.clearAllExtProps(allImportBills);
            setFileCacheForExcelData(allImportBills,time);
        }
        // Cleared for real and dry runs alike, so nothing from this import's batch caches or
        // context is left behind.
        ImportContextHolder.clearBatchCache();
        ImportContextHolder.removeCurrent();
        LOG.info(genLogPrefix("saveBatch.afterimport") + String.format("cost time: %s", (System.currentTimeMillis() - sTick)));
    }

    /**
     * Does nothing when no row passed validation. Otherwise it writes the row data as JSON under a
     * key built from user id, dimension id and time, stores the import log id under a parallel
     * key, caches the dry-run parameters and appends a HistoryRecord to one shared history entry.
     */
    private void setFileCacheForExcelData(Set<ImportBillData> allImportBills,String time) {
        if (!CollectionUtils.isEmpty(allImportBills)) {
            Set<JSONObject> allJson = new HashSet<>(16);
            for(ImportBillData allImportBill:allImportBills){
                // The currency value is a loaded object; it is replaced by its number in the row
                // map itself, which also changes the rows held in allImportBills.
                DynamicObject currency = (DynamicObject)allImportBill.getData().get("currency");
                if(currency!=null){
                    allImportBill.getData().put("currency",currency.getString("number"));
                }
                allJson.add(allImportBill.getData());
            }
            String importExcelData = JacksonUtils.toJson(allJson);
            // Keys concatenate prefix, user id, dimension id and the time string with no
            // separators in between.
            String contentKey = "dim_import_ret1" + RequestContext.get().getUserId() + dimensionId + time;
            String logLookKey = "dim_import_ret1_log" + RequestContext.get().getUserId() + dimensionId + time;
            AppCacheServiceHelper.put(contentKey, importExcelData, timeout);
            AppCacheServiceHelper.put(logLookKey, this.ctx.getLogId(), timeout);
            //缓存执行试运行的参数
            cacheExecuteDryRumParams(ctx, time);
            //将每次的导入记录都保存起来
            HistoryRecord historyRecord = new HistoryRecord();
            historyRecord.setModelId(String.valueOf(modelId));
            historyRecord.setDimensionName(dimension.getString("name"));
            historyRecord.setDimensionId(dimensionId+"");
            historyRecord.setUserId(RequestContext.get().getUserId());
            // The file name is the last path segment of the first import URL: a URL ending in
            // "/files/members.xlsx" gives "members.xlsx".
            String[] urlInfo = this.ctx.getAllUrls().iterator().next().split("/");
            String fileName = urlInfo[urlInfo.length-1];
            historyRecord.setFileName(fileName);
            historyRecord.setTime(time);
            //保存导入时间到缓存中
            AppCacheServiceHelper.put("view_import_time", time, 6000);
            // The history key is not scoped by user or dimension; each call reads the cached set,
            // adds this record and writes the whole set back with the import timeout.
            String historyRecordKey = "dim_import_ret1historyContent";
            String historyRdStr = null;
            Object lastCacheStr=AppCacheServiceHelper.get(historyRecordKey);
            if(lastCacheStr!=null){
                Set<HistoryRecord> alreadyRecords = JacksonUtils.fromJson((String) lastCacheStr, Set.class);
                alreadyRecords.add(historyRecord);
                historyRdStr = JacksonUtils.toJson(alreadyRecords);
            } else {
                Set<HistoryRecord> allRecord = new HashSet<>(16);
                allRecord.add(historyRecord);
                historyRdStr = JacksonUtils.toJson(allRecord);
            }
            AppCacheServiceHelper.put(historyRecordKey,historyRdStr,timeout);
        }
    }

    /**
     * Copies the dryRun_import_parms entry from the page cache of the view passed in the
     * dimension_manager_view option, under a key ending in user id, dimension id and time; nothing
     * is stored when that option is absent, and this put passes no timeout, unlike the other
     * dry-run entries.
     */
    private void cacheExecuteDryRumParams(ImportContext ctx, String time) {
        String dryRunParamsKey = "dryRun_import_parms" + RequestContext.get().getUserId() +dimensionId+time+"dryRumParams";
        Object viewObject = ctx.getOption().get("dimension_manager_view");
        if(viewObject!=null){
            String dryRunParams = ((IFormView) viewObject).getPageCache().get("dryRun_import_parms");
            AppCacheServiceHelper.put(dryRunParamsKey, dryRunParams);
        }
    }

    /**
     * Stores the serialized work store under the same user, dimension and time key as the row
     * export, plus a "content" suffix, and logs that key.
     */
    private void setFileCache(String serializeResult,String time) {
        AppCacheServiceHelper.put("dim_import_ret1" + RequestContext.get().getUserId() + dimensionId+time+"content", serializeResult, timeout);
        LOG.info("cache key：{}","dim_import_ret1" + RequestContext.get().getUserId() + dimensionId+time+"content");
    }


    /**
     * 初始化导入上下文
     * 包含模型和维度的获取，以及校验器和处理器的初始化
     */
    public void initImportContext() {
        // Model and dimension are loaded only while still null, so repeat calls keep the first
        // ones; a failed lookup throws before any context is registered.
        if (Objects.isNull(this.model)) {
            this.model = getCurrentModel();
            if (Objects.isNull(this.model)) {
                throw new KDBizException(ImportMsgUtils.specificModelFirst());
            }
            this.modelId = this.model.getLong("id");
        }
        if (Objects.isNull(this.dimension)) {
            this.dimension = getCurrentDimension();
            if (Objects.isNull(this.dimension)) {
                throw new KDBizException(ImportMsgUtils.specificDimensionFirst());
            }
            this.dimensionId = this.dimension.getLong("id");
        }
        // The context is registered before the validators and handlers are built, and each handler
        // captures it in its constructor.
        DimensionImportContext context =  new DimensionImportContext(model, dimension, entityName, ImportHelper.getImportType(ctx), appId, this.isModelManager, this.newMembNums, null);
        ImportContextHolder.setImportContext(context);

        this.validators = new ArrayList<>(10);
        // Default validation chain; subclasses can add to or change it through customizeValidators
        // before the sort below.
        this.validators.add(new MemberNumExistValidator());
        this.validators.add(new SupportValidator());
        this.validators.add(new ModelAndDimensionConsistentValidator());
        this.validators.add(new CheckFieldNullValidator());
        this.validators.add(new ParentNumberExistAndSetValidator());
        this.validators.add(new SystemMemberValidator());
        this.validators.add(new ShareMemberValidator());
        this.validators.add(new CircleValidator());
        this.validators.add(new NonShareMemberValidator());
        this.validators.add(new PropertyValueValidator());
        this.validators.add(new MemberPermisionValidator());
        this.validators.add(new MemberAssignmentPermissionValidator());
        this.validators.add(new DataIntegrationValidator());
        this.validators.add(new LastLogicValidator());
        this.validators.add(new PageHasPermClassAllowInValidator());
        this.validators.add(new DynamicSettingValidator());
        this.validators.add(new ShieldRuleContentValidator());

        customizeValidators(context, this.validators);
        // The comparator subtracts weights, so weights 10 and 3 put the weight-10 validator first;
        // List.sort is stable, so equal weights keep the order in which they were added.
        this.validators.sort((o1, o2) -> o2.getWeight() - o1.getWeight());

        this.handlers = new ArrayList<>(5);
        // Handlers run in list order after every insert and override, so CommonPostImportHandler
        // precedes EntityPostImportHandler and PermClassImportHandler unless customizeHandlers
        // reorders the list.
        this.handlers.add(new CommonPostImportHandler(context));
        this.handlers.add(new EntityPostImportHandler(context));
        this.handlers.add(new PermClassImportHandler(context));

        customizeHandlers(context, this.handlers);

        // The persist layer's preload is submitted through handleAsync, so initImportContext
        // returns without waiting for it.
        BatchProcessHelper.handleAsync(PersistProxy.instance::preInitData);
    }

    protected DynamicObject getCurrentModel(){
        // The option must be a non-zero Long; a null result from the lookup itself is handled by
        // initImportContext with the same message.
        Long importModelId = (Long) ctx.getOption().get("BcmModelId");
        if (Objects.isNull(importModelId) || importModelId == 0L) {
            throw new KDBizException(ImportMsgUtils.specificModelFirst());
        }
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_model",
                "id,number,shownumber", new QFilter("id", "=", importModelId).toArray());
    }

    private DynamicObject getCurrentDimension() {
        // membermodel is loaded with the dimension because writeLog passes it to the operation
        // log.
        Long importDimensionId = (Long) ctx.getOption().get("BcmDimensionId");
        if (Objects.isNull(importDimensionId) || importDimensionId == 0L) {
            throw new KDBizException(ImportMsgUtils.specificDimensionFirst());
        }

        return BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension",
                "id,number,name,membermodel", new QFilter("id", "=", importDimensionId).toArray());
    }


    /**
     * 校验单据，返回每个单据的校验结果
     */
    private List<Optional<String>> validateBatchBills(List<ImportBillData> bills) {
        // Runs on a worker chunk; an exception from one row becomes that row's message instead of
        // ending the chunk, so the output has one entry per input bill, in input order.
        List<Optional<String>> billValidateResults = new ArrayList<>(bills.size());
        for (ImportBillData bill : bills) {
            try {
                billValidateResults.add(validateBillData(bill));
            } catch (Exception e) {
                LOG.error("Failed to validate bill: " + bill.getData() + " for " + e.getMessage(), e);
                billValidateResults.add(Optional.of(e.getMessage()));
            }
        }
        return billValidateResults;
    }

    /**
     * 处理前，更新各个成员的id，是更新原成员id，还是新增id
     */
    protected void beforeValidation(List<ImportBillData> importedBills) {
        // Ids depend on the import type: NEW always gets fresh ids, OVERRIDE reuses stored ids or
        // uses 0, OVERRIDENEW reuses stored ids or creates new ones; any other type leaves rows
        // without ids.
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        switch (importType) {
            case NEW:
                updateWithNewId(importedBills);
                break;
            case OVERRIDE:
                updateWithExistId(importedBills, false);
                break;
            case OVERRIDENEW:
                updateWithExistId(importedBills, true);
                break;
            default:
                break;
        }
    }

    /**
     * 标记所有为新增的id
     */
    private void updateWithNewId(List<ImportBillData> newBills) {
        if (CollectionUtils.isEmpty(newBills)) {
            return;
        }

        // 批量生成ID
        long[] ids = DBServiceHelper.genLongIds(this.entityName, newBills.size());
        // The ids come from one genLongIds call for the whole list, and ids[j] is attached to row
        // j.
        for (int j = 0; j <newBills.size(); j++) {
            RowDataExtUtil.addId(newBills.get(j), ids[j]);
        }
    }


    /**
     * 更新为存在id，根据上下文，生成不存在id
     */
    private void updateWithExistId(List<ImportBillData> existBills, boolean isOverrideNew) {
        // Rows are split by share type because share members are matched by number plus parent
        // number, while non-share members are matched by number alone.
        List<ImportBillData> nonSharedBills = new ArrayList<>(existBills.size());
        List<ImportBillData> sharedBills = new ArrayList<>(16);

        existBills.forEach(x -> {
            if (ImportHelper.isShareType(x.getData())) {
                sharedBills.add(x);
            } else {
                nonSharedBills.add(x);
            }
        });

        if (!CollectionUtils.isEmpty(sharedBills)) {
            sharedBills.forEach(x -> {
                //是否存在对应编码的共享成员
                String parentNum = ImportHelper.getImportBillProp(x, "parent.number").toString();
                // A share member already stored under the same parent keeps its id and existing
                // record; otherwise it gets a fresh id whatever the import type, so even OVERRIDE
                // share rows without a match carry an id.
                Optional<DynamicObject> existingOpt = PersistProxy.instance.getEditableShareMember(x.getData().getString("number"), parentNum);
                if (existingOpt.isPresent()) {
                    RowDataExtUtil.addId(x, existingOpt.get().getLong("id"));
                    RowDataExtUtil.addExistingRecord(x, existingOpt.get());
                } else {
                    updateWithNewId(Collections.singletonList(x));
                }
            });
        }

        if (!CollectionUtils.isEmpty(nonSharedBills)) {
            nonSharedBills.forEach(x -> {
                String number = (String) x.getData().get("number");
                Optional<DynamicObject> nonShareMember = PersistProxy.instance.getNonShareMember(number, false);
                if (nonShareMember.isPresent()) {
                    RowDataExtUtil.addId(x, nonShareMember.get().getLong("id"));
                    RowDataExtUtil.addExistingRecord(x, nonShareMember.get());
                } else {
                    // A non-share number with no stored member gets a global id under OVERRIDENEW,
                    // ready for the insert fallback, and 0 under OVERRIDE; either way no existing
                    // record is attached, so override assembly later reports it as not existing.
                    if (isOverrideNew) {
                        RowDataExtUtil.addId(x, DBServiceHelper.genGlobalLongId());
                    } else {
                        RowDataExtUtil.addId(x, 0L);
                    }
                }
            });
        }
    }

    /**
     * 保存后的回写处理，供子类扩展
     */
    protected void afterSaveBatch(List<ImportBillData> importedBills, List<ImportResultEntry> resultEntries) {
    }

    /**
     * 保存数据
     */
    private List<ImportResultEntry> saveBatch(List<ImportBillData> billDataList) {
        // Every row in billDataList ends with one result entry carrying its list index. If an
        // unexpected exception escapes, every row instead becomes an error carrying that same
        // exception.
        long sTick = System.currentTimeMillis();
        List<ImportResultEntry> resultEntries = new ArrayList<>(billDataList.size());
        //注意 此时的 index 是相对于 billDataList 的 index
        List<ImportBillIndexWrap> billWraps = ImportBillIndexWrap.buildWrapList(billDataList);
        ImportOperateType importType = ImportHelper.getImportType(ctx);

        try {
            if (ImportOperateType.NEW == importType) {
                resultEntries = insertNewBatch(billWraps);
            } else if (ImportOperateType.OVERRIDE == importType) {
                resultEntries = overrideBatch(billWraps);
            } else if (ImportOperateType.OVERRIDENEW == importType) {
                //0. 先调用覆盖
                List<ImportResultEntry> rawOverrideResults = overrideBatch(billWraps);
                //1. 将覆盖失败的作为新增数据处理
                List<ImportBillIndexWrap> failedOverrideBillWraps = rawOverrideResults.stream().filter(ImportResultEntry::isErr)
                        .map(x -> new ImportBillIndexWrap(billDataList.get(x.getIndex()), x.getIndex())).collect(Collectors.toList());
                // Example for OVERRIDENEW with rows 0, 1 and 2: override succeeds for 0 and 2 and
                // fails for 1, so only row 1, rewrapped with its original index, goes to
                // insertion; the combined entries [0, 2, 1] are later sorted to [0, 1, 2]. A
                // failing insert marks only the fallback rows as errors, while the overrides,
                // committed in their own transactions, stand.
                List<ImportResultEntry> insertResults;
                try {
                    insertResults = insertNewBatch(failedOverrideBillWraps);
                } catch (Exception e) {
                    LOG.error("dimension_import_submit insert failed:" + e.getMessage(), e);
                    insertResults = failedOverrideBillWraps.stream().map(x -> ImportResultEntry.error(e, x.getListIndex())).collect(Collectors.toList());
                }
                //2. 拼接最终的结果
                resultEntries.addAll(rawOverrideResults.stream().filter(x -> !x.isErr()).collect(Collectors.toList()));
                resultEntries.addAll(insertResults);
            }
        } catch (Exception e) {
            //出现未知异常这里会导致全部失败
            LOG.error("dimension_import_submit allfailed:" + e.getMessage(), e);
            // Catches anything thrown from the insert or override paths, such as a rolled-back
            // transaction, and reports the same error for every row of the batch.
            resultEntries = billWraps.stream().map(x -> ImportResultEntry.error(e, x.getListIndex())).collect(Collectors.toList());
        }
        //顺序保证
        resultEntries.sort(Comparator.comparingInt(ImportResultEntry::getIndex));
        LOG.info(genLogPrefix("saveBatch.operate") + String.format("batchSize: %s, cost time: %s", billDataList.size(), (System.currentTimeMillis() - sTick)));

        //将插入/更新成功的数据存入LocalCache中，共享成员按longnumber、其他按number作为键
        resultEntries.forEach(x -> {
            // Entries that carry a saved tree object are cached under the class name,
            // "checkParentNumber" and the entity name, followed by the longnumber for share
            // members (whose number can repeat under different parents) or the number for all
            // others.
            if (x.getImportedMemTreeDy().isPresent()) {
                DynamicObject persistentMemberTreeDy = x.getImportedMemTreeDy().get();
                if (ImportHelper.isShareType(String.valueOf(persistentMemberTreeDy.get("storagetype")))) {
                    LocalCacheHelper.put(this.getClass().getSimpleName() + "checkParentNumber" + this.entityName + "longnumber" + persistentMemberTreeDy.getString("longnumber"), x);
                } else {
                    LocalCacheHelper.put(this.getClass().getSimpleName() + "checkParentNumber" + this.entityName + "number" + persistentMemberTreeDy.getString("number"), x);
                }
            }
        });

        return resultEntries;
    }


    /**
     * 单据校验，依次执行各校验器，返回第一个失败信息
     */
    protected Optional<String> validateBillData(ImportBillData billData) {
        // Validators run in weight order and stop at the first message, so a later validator never
        // sees a row that an earlier one rejected; an exception from any validator is turned into
        // a message and also ends the chain for that row.
        for (IDimensionImportValidator validator : validators) {
            try {
                Optional<String> failedMsg = validator.proxyValidate(billData);
                if (failedMsg.isPresent()) {
                    return failedMsg;
                }
            } catch (Exception e) {
                LOG.error("Failed to import on exception:" + e.getMessage(), e);
                return Optional.of(ImportHelper.buildExceptionMsg(e, 2, true));
            }
        }
        return Optional.empty();
    }

    /**
     * Hook called after the default validators are added and before sorting; the list can be
     * changed here, but the final run order is still decided by weight.
     */
    protected void customizeValidators(DimensionImportContext context, final List<IDimensionImportValidator> existingValidators) {


    }

    /**
     * Hook called after the three default handlers are added; whatever order the list has
     * afterwards is the order the handlers run in.
     */
    protected void customizeHandlers(DimensionImportContext context, final List<IDimensionImportHandler> existingHandlers) {

    }

    /**
     * 从剩余未处理的行中过滤出本批可处理的数据项
     */
    @Override
    protected void filterFromLeftRowDatas(final List<ImportBillData> leftRowdatas, List<ImportBillData> rowdatas) {
        //这里的大小不能超过最大每次批处理大小
        int batchSize = getMaxSaveBatchSize();
        // The budget counts spreadsheet rows, not bills: with a limit of 2,400 and 400 rows
        // already in rowdatas, up to 2,000 more rows are taken. A bill spanning rows 10 to 12 uses
        // 3 of them, and a bill whose span comes out at zero or less still uses 1.
        int needRowsCount = batchSize - countBatchRows(rowdatas);
        // The resolver is built from all remaining rows and closed at the end. Bills for which
        // checkBillIsDependPrevious is true are skipped and stay in leftRowdatas for a later call.
        // Each selected bill is reported with notifyBillSelected before the next bill is checked.
        try (DimensionDependencyResolver dependencyResolver = new DimensionDependencyResolver(leftRowdatas);) {
            Iterator<ImportBillData> leftRowdataIter = leftRowdatas.iterator();
            //需要数据项要小于批量导入值
            while (leftRowdataIter.hasNext() && needRowsCount > 0) {
                ImportBillData billdata = leftRowdataIter.next();
                int billRowSpan = billdata.getEndIndex() - billdata.getStartIndex() + 1;

                // 已有行中没有依赖行时，选中当前行
                if (!dependencyResolver.checkBillIsDependPrevious(billdata)) {
                    dependencyResolver.notifyBillSelected(billdata);
                    rowdatas.add(billdata);
                    leftRowdataIter.remove();
                    needRowsCount -= Math.max(1, billRowSpan);
                }
            }
        }

        //没有选中任何数据时，直接取第一条数据
        if (rowdatas.isEmpty() && !leftRowdatas.isEmpty()) {
            // Fallback so every call makes progress: when no bill qualified and rows remain, the
            // first remaining bill is taken even though it was skipped above.
            rowdatas.add(leftRowdatas.remove(0));
        }
    }

    /**
     * 执行新增操作
     *
     * @return 每个单据的导入结果
     */
    private List<ImportResultEntry> insertNewBatch(List<ImportBillIndexWrap> billDataList) {
        // Empty input, as when every OVERRIDENEW row was overridden, returns no entries and
        // touches neither the database nor the cube.
        if (CollectionUtils.isEmpty(billDataList)) {
            return Collections.emptyList();
        }

        // Assembly runs in parallel chunks, and the order in which the chunks return is not relied
        // on; the sort by list index restores row order before sequence numbers are assigned.
        long packDataTick = System.currentTimeMillis();
        //1. 组织数据
        //this::handleAssembleNewMemberEntity 中只能是无状态的方法，不能修改成员变量
        List<PersistEntry> persistEntries = BatchProcessHelper.batchHandle(billDataList, 800, 600, this::handleAssembleNewMemberEntity, null, BatchProcessHelper.Scene.CPU);
        //对齐顺序将结果对齐
        persistEntries.sort(Comparator.comparingInt(o -> o.getBillWrap().getListIndex()));

        //设置新成员的序号
        for(PersistEntry persistEntry:persistEntries){
            // Done on one thread after the sort, so sibling rows under one parent request their
            // next sequence from BatchImportReadOnlyCache in spreadsheet order; rows with an
            // existing record are left alone. The parent must already be attached to the row,
            // because the Optional is read without a check.
            ImportBillData bill = persistEntry.getBillWrap().getBill();
            Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
            //如果已经存在就不需要再获取当前的dseq
            if(!existingDy.isPresent()){
                DynamicObject parent = RowDataExtUtil.getParent(bill).get();
                long parentId = parent.getLong("id");
                persistEntry.getMemberTreeDy().set("dseq", BatchImportReadOnlyCache.getNexMemberMaxSeq(parentId));
            }
        }

        LOG.info(genLogPrefix("insert.packData") + String.format("batchSize: %s, cost time: %s", billDataList.size(), (System.currentTimeMillis() - packDataTick)));

        //2. 数据处理
        try (TXHandle tx = TX.requiresNew("insertNewBatch");) {
            try {
                // Saving and the OLAP member creation share one new transaction: any Throwable
                // marks it for rollback and is rethrown as KDBizException carrying only the
                // message, which saveBatch turns into per-row errors.
                PersistProxy.instance.batchSave(persistEntries);

                //3. 如果不是特征主数据，同步Cube
                if (!ImportContextHolder.isDryRun() && !"bcm_structofextend".equals(entityName)) {
                    long createMemTick = System.currentTimeMillis();
                    // Member numbers are trimmed before being sent to the cube.
                    List<String> batchMembers = persistEntries.stream().map(x ->
                            x.getBillWrap().getBill().getData().get("number").toString().trim()).collect(Collectors.toList());
                    //3.1 同步当前导入的维度成员
                    long upOlapTick = System.currentTimeMillis();
                    // A failed cube update is logged with all numbers joined by "|" and rethrown,
                    // so the rows just saved in this transaction are rolled back as well.
                    try {
                        OlapServiceHelper.batchCreateDimensionMembers(ImportHelper.getNumber(model), ImportHelper.getNumber(dimension),
                                batchMembers.toArray(new String[0]));
                    } catch (Exception ex) {
                        LOG.error(String.format("failed to update OLAP on model: %s, dimension: %s with params: %s",
                                ImportHelper.getNumber(model), ImportHelper.getNumber(dimension), String.join("|", batchMembers)), ex);
                        throw ex;
                    }
                    LOG.info(genLogPrefix("insert.updateOlapDb") + String.format("batchSize: %s, cost time: %s", batchMembers.size(), (System.currentTimeMillis() - upOlapTick)));
                    LOG.info(genLogPrefix("insert.createDimensionMember") + String.format("batchSize: %s, cost time: %s", batchMembers.size(), (System.currentTimeMillis() - createMemTick)));

                    //3.2 创建组织维度成员
                    if (ImportHelper.getNumber(dimension).equalsIgnoreCase("Entity")) {
                        // For the Entity dimension a second set of cube members is created, one
                        // derived number per row from the tree record and the parent number; the
                        // parent number is read by parsing the row's parent value as JSON into a
                        // map.
                        List<String> memberNums = persistEntries.stream().map(x ->
                                OlapPresetHelper.getDeriveNum(x.getMemberTreeDy(),
                                        SilentJSONUtils.cast(x.getBillWrap().getBill().getData().get("parent").toString(), LinkedHashMap.class).get("number").toString().trim())).collect(Collectors.toList());
                        long cmfoTick = System.currentTimeMillis();
                        OlapServiceHelper.batchCreateDimensionMembers(ImportHelper.getNumber(model), ImportHelper.getNumber(dimension), memberNums.toArray(new String[0]));
                        LOG.info(genLogPrefix("insert.createDimensionMemberForOrg") + String.format("batchSize: %s, cost time: %s", memberNums.size(), (System.currentTimeMillis() - cmfoTick)));
                    }
                }
            } catch (Throwable e) {
                LOG.error("dimension_import_submit rollback, error:" + e.getMessage(), e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }


        // Reached only when the transaction block finished without throwing, so the batch cache
        // never receives rows that were rolled back.
        if (!ImportContextHolder.isDryRun()) {
            ImportContextHolder.getOrCreateBatchDbCacheInstance().updateMembers(persistEntries.stream()
                    .map(PersistEntry::getMemberTreeDy).collect(Collectors.toList()));
        }


        // Each handler gets the whole list of persist entries, one handler after another, and each
        // handler's cost is logged separately; dry runs skip all of them.
        if (!ImportContextHolder.isDryRun()) {
            //执行新增后的处理器
            for (IDimensionImportHandler handler : handlers) {
                long handlerStartTick = System.currentTimeMillis();
                handler.postInsert(persistEntries);
                LOG.info(genLogPrefix("insert." + handler.getClass().getSimpleName()) +
                        String.format("log-size: %s, cost time: %s", persistEntries.size(), (System.currentTimeMillis() - handlerStartTick)));
            }
        }

        //4. 生成ImportResultEntry
        List<ImportResultEntry> resultEntries = new ArrayList<>(billDataList.size());
        // Results follow persistEntries, already sorted by list index. Afterwards, the ids of all
        // entries, including any zero, are recorded as this batch's new ids.
        for (PersistEntry persistEntry : persistEntries) {
            DynamicObject memberTreeDy = persistEntry.getMemberTreeDy();
            int billListIndex = persistEntry.getBillWrap().getListIndex();

            // A zero id after saving is reported as an unexpected insert failure for that row; any
            // other id counts as success.
            long curSucId = memberTreeDy.getLong("id");
            if (curSucId == 0L) {
                resultEntries.add(ImportResultEntry.error(ImportMsgUtils.unexpectedInsertFail(), billListIndex));
            } else {
                resultEntries.add(ImportResultEntry.success(curSucId, memberTreeDy, billListIndex));
            }
        }

        //新增成功的
        ImportContextHolder.addBatchNewIds(persistEntries.stream().map(x -> x.getMemberTreeDy().getLong("id")).collect(Collectors.toSet()));
        return resultEntries;
    }

    /**
     * 组织实体数据
     *
     * @return 每个单据对应的待持久化实体
     */
    private List<PersistEntry> handleAssembleNewMemberEntity(final List<ImportBillIndexWrap> billDataList) {
        // For each row it builds a new member record and a new tree record. Both first get a fresh
        // global id, number, name, model and dimension. assemMemberTree then links them and, for
        // rows without an existing record, overwrites the tree id with the one chosen in
        // beforeValidation.
        List<PersistEntry> persistEntries = new ArrayList<>(billDataList.size());

        for (ImportBillIndexWrap billIndexWrap : billDataList) {
            Map<String, Object> data = billIndexWrap.getBill().getData();
            DynamicObject memberTreeDy = BusinessDataServiceHelper.newDynamicObject(entityName);
            DynamicObject memberDy = BusinessDataServiceHelper.newDynamicObject(memberEntityName);
            assemMemberDySysField(data, memberDy);
            assemMemberDySysField(data, memberTreeDy);
            assemMemberTree(billIndexWrap.getBill(), memberTreeDy, memberDy, true);
            //处理生效截止日期
            assemEffDate(billIndexWrap.getBill(), memberTreeDy, true);
            //处理copyfrom逻辑
            assemCopyfrom(billIndexWrap.getBill(), memberTreeDy);
            /* 企业合并特有处理 */
            setEnPartValue(entityName, memberTreeDy);
            persistEntries.add(new PersistEntry(billIndexWrap, memberTreeDy, memberDy));
        }

        return persistEntries;
    }


    /**
     * Share and non-share rows go through separate paths with separate transactions; results are
     * concatenated share first, so callers must re-sort by list index, as saveBatch does.
     */
    private List<ImportResultEntry> overrideBatch(List<ImportBillIndexWrap> billDataList) {
        List<ImportBillIndexWrap> shareBills = new ArrayList<>(16);
        List<ImportBillIndexWrap> nonshareBills = new ArrayList<>(32);

        billDataList.forEach(x -> {
            if (ImportHelper.isShareType(x.getBill().getData())) {
                shareBills.add(x);
            } else {
                nonshareBills.add(x);
            }
        });

        long sTick = System.currentTimeMillis();
        List<ImportResultEntry> shareImportEntries = overrideShareMemberBatch(shareBills);
        LOG.info(genLogPrefix("override.sharemember") + String.format("batchSize: %s, cost time: %s", shareBills.size(), (System.currentTimeMillis() - sTick)));

        sTick = System.currentTimeMillis();
        List<ImportResultEntry> nonShareImportEntries = overrideNonShareMemberBatch(nonshareBills);
        LOG.info(genLogPrefix("override.nonsharemember") + String.format("batchSize: %s, cost time: %s", nonshareBills.size(), (System.currentTimeMillis() - sTick)));

        //合并共享与非共享成员的结果
        List<ImportResultEntry> allEntries = new ArrayList<>(nonShareImportEntries.size());
        allEntries.addAll(shareImportEntries);
        allEntries.addAll(nonShareImportEntries);

        return allEntries;
    }

    /**
     * 覆盖共享成员
     */
    private List<ImportResultEntry> overrideShareMemberBatch(List<ImportBillIndexWrap> billDataList) {
        // Empty input returns no entries, and input containing any non-share row throws
        // IllegalStateException.
        if (CollectionUtils.isEmpty(billDataList)) {
            return Collections.emptyList();
        }

        //必须全为共享成员
        if (billDataList.stream().anyMatch(x -> !ImportHelper.isShareType(x.getBill().getData()))) {
            throw new IllegalStateException("current data has non share members.");
        }

        List<ImportResultEntry> importEntries = new ArrayList<>(billDataList.size());

        List<ImportBillIndexWrap> validBills = new ArrayList<>(billDataList.size());
        //是否需要更新还是跳过更新
        billDataList.forEach(x -> {
            // A share row can be overridden only if beforeValidation found it under the same
            // parent; otherwise it gets an error entry with id 0 and is left out of the update.
            Optional<String> invalidMsg = isShareMemberValidForOverride(x);
            if (invalidMsg.isPresent()) {
                importEntries.add(new ImportResultEntry(0L, invalidMsg.get(), x.getListIndex()));
            } else {
                validBills.add(x);
            }
        });

        if (!CollectionUtils.isEmpty(validBills)) {
            if (!ImportContextHolder.isDryRun()) {
                // Only rows whose aggoprt changed are pushed to the cube, and this happens before
                // the database update; a cube failure is only logged, so the rows are still saved.
                List<String> batchNumbers = validBills.stream().filter(this::isShareMemberDataChangedForOverride)
                        .map(x -> x.getBill().getData().getString("number").trim()).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(batchNumbers)) {
                    try {
                        OlapServiceHelper.batchCreateDimensionMembers(ImportHelper.getNumber(model),
                                ImportHelper.getNumber(dimension), batchNumbers.toArray(new String[0]));
                    } catch (Exception ex) {
                        LOG.error(String.format("failed to override OLAP on model: %s, dimension: %s with params: %s",
                                ImportHelper.getNumber(model), ImportHelper.getNumber(dimension), String.join("|", batchNumbers)), ex);
                    }
                }
            }

            //验证无误，更新对应数据
            boolean aggStatus = ConfigServiceHelper.getBoolParam(modelId, "CM039");
            // Each existing record is cloned before it is changed, so the original can go to the
            // modify log next to the updated one. aggoprt is copied from the row only when the
            // model parameter CM039 is true, while modifytime is always refreshed, so every valid
            // share row is written even when nothing else changed.
            List<Pair<DynamicObject, DynamicObject>> originUpdatePairDys = validBills.stream().map(x -> {
                DynamicObject updateMember = RowDataExtUtil.getExistingRecord(x.getBill()).get();
                DynamicObject originDy = (DynamicObject) OrmUtils.clone(updateMember, updateMember.getDataEntityType(), true, false);
                if (aggStatus) {
                    updateMember.set("aggoprt", x.getBill().getData().getInteger("aggoprt"));
                }
                updateMember.set("modifytime", new Date());
                return new Pair<>(originDy, updateMember);
            }).collect(Collectors.toList());

            List<DynamicObject> waitingImportDys = originUpdatePairDys.stream().map(x -> x.p2).collect(Collectors.toList());


            if (!CollectionUtils.isEmpty(waitingImportDys)) {
                // Saved in its own new transaction; a failure rolls back and escapes as
                // KDBizException, which saveBatch turns into errors for every row of the batch.
                try (TXHandle tx = TX.requiresNew("overrideShareMemberBatch");) {
                    try {
                        PersistProxy.instance.batchSaveOrUpdate(waitingImportDys);
                    } catch (Throwable e) {
                        LOG.error("dimension_import_submit share_member rollback, error:" + e.getMessage(), e);
                        tx.markRollback();
                        throw new KDBizException(e.getMessage());
                    }
                }
                // Runs only after the transaction closed without throwing; the cache refresh and
                // the asynchronous modify log are skipped in dry runs.
                if (!ImportContextHolder.isDryRun()) {
                    ImportContextHolder.getOrCreateBatchDbCacheInstance().updateMembers(waitingImportDys);
                    //得是成功后的数据才能做操作记录
                    CommonPostImportHandler.handModifyLogAsync(originUpdatePairDys, DimMemberOperateTypeEnum.IMPORT_EDIT);
                }
            }

            // waitingImportDys was mapped from validBills in the same order, so index i pairs each
            // updated record with its row.
            for (int i = 0; i < validBills.size(); i++) {
                DynamicObject updateDy = waitingImportDys.get(i);
                importEntries.add(ImportResultEntry.success(updateDy.getLong("id"), updateDy, validBills.get(i).getListIndex()));
            }
        }

        return importEntries;
    }


    /**
     * Only checks that an existing share record is attached to the row; the row's other values are
     * not examined here.
     */
    private Optional<String> isShareMemberValidForOverride(ImportBillIndexWrap billIndexWrap) {
        Optional<DynamicObject> existRecordDy = RowDataExtUtil.getExistingRecord(billIndexWrap.getBill());
        if (!existRecordDy.isPresent()) {
            return Optional.of(ImportMsgUtils.sourceMemberNotExistOrNonShareType());
        }
        return Optional.empty();
    }

    //共享成员的聚合属性是否变更
    private boolean isShareMemberDataChangedForOverride(ImportBillIndexWrap billIndexWrap) {
        // True only when the row supplies aggoprt and it differs from the stored value: stored 1
        // with row 1 gives false, stored 1 with row 2 gives true, and a missing value gives false.
        // The existing record must be present, which isShareMemberValidForOverride ensured
        // earlier.
        DynamicObject oldRecord = RowDataExtUtil.getExistingRecord(billIndexWrap.getBill()).get();
        Integer newAggoprt = billIndexWrap.getBill().getData().getInteger("aggoprt");
        return newAggoprt != null && newAggoprt != oldRecord.getInt("aggoprt");
    }

    /**
     * 覆盖非共享成员
     */
    private List<ImportResultEntry> overrideNonShareMemberBatch(List<ImportBillIndexWrap> billDataList) {
        // Rows are assembled in parallel; rows without an existing record come back marked as not
        // needing an override and end as not-exists errors, which OVERRIDENEW then retries as
        // inserts.
        if (CollectionUtils.isEmpty(billDataList)) {
            return Collections.emptyList();
        }

        if (billDataList.stream().anyMatch(x -> ImportHelper.isShareType(x.getBill().getData()))) {
            throw new IllegalStateException("current data has share members.");
        }

        long tick = System.currentTimeMillis();
        List<OverrideResultEntry> rawOverrideEntries = BatchProcessHelper.batchHandle(billDataList, 800, 600, this::handleAssembleOverrideMemberEntity, null, BatchProcessHelper.Scene.CPU);
        LOG.info(genLogPrefix("override.packData") + String.format("batchSize: %s, cost time: %s", rawOverrideEntries.size(), (System.currentTimeMillis() - tick)));

        // Only rows with an existing record reach the transaction, the cache refresh and the
        // handlers.
        List<OverrideResultEntry> needOverrideEntries = rawOverrideEntries.stream().filter(OverrideResultEntry::isNeedOverride).collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(needOverrideEntries)) {
            long tempTick = System.currentTimeMillis();
            try (TXHandle tx = TX.requiresNew("overrideNonShareMemberBatch");
            ) {
                try {
                    // The member update and, for the Account dimension, the bcm_accountscale
                    // changes share one transaction, so a failing scale write also rolls back the
                    // member updates.
                    List<DynamicObject> overrideDys = needOverrideEntries.stream().map(x -> x.getOverridDy()).collect(Collectors.toList());
                    PersistProxy.instance.batchSaveOrUpdate(overrideDys);
                    // 科目维度导入时，同步更新 bcm_accountscale 中对应科目的 scale(不存在则新增)
                    if (ImportHelper.getNumber(dimension).equalsIgnoreCase("Account")) {
                        // Loads the stored scale records for this model and the overridden numbers
                        // into a number-to-scale map, applies the spreadsheet values to that map,
                        // then writes the differences back.
                        List<String> overrideDysNumber = needOverrideEntries.stream().map(x -> x.getBillWrap().getBill().getData().get("number").toString().trim()).collect(Collectors.toList());
                        String selectFields = "id,model,accountnumber,scale";
                        QFBuilder accountQFBuilder = new QFBuilder();
                        accountQFBuilder.add(new QFilter("model", "=", modelId));
                        accountQFBuilder.add(new QFilter(ACCOUNTNUMBER, "in", overrideDysNumber));
                        DynamicObject[] accountscale = BusinessDataServiceHelper.load("bcm_accountscale", selectFields, accountQFBuilder.toArray());
                        Map<String,Integer> accountMap = new HashMap<>(accountscale.length);
                        for(DynamicObject account:accountscale){
                            accountMap.put(account.getString(ACCOUNTNUMBER),account.getInt("scale"));
                        }
                        // Example: stored scales A=2 and B=3; rows A with scale 4, B with the
                        // accountscale value present but empty, C with scale 1. The map becomes
                        // A=4, B=null, C=1, so A is updated to 4, B's record is deleted and C is
                        // inserted. A row whose value is absent and whose number has a stored
                        // scale is rewritten with its old value.
                        for(OverrideResultEntry data : needOverrideEntries){
                            if(data.getBillWrap().getBill().getData().get(ACCOUNTSCALE)!=null){
                                String number = data.getBillWrap().getBill().getData().getString("number");
                                if(accountMap.get(number)!=null){
                                    if(data.getBillWrap().getBill().getData().getInteger(ACCOUNTSCALE)!=null) {
                                        accountMap.replace(number, data.getBillWrap().getBill().getData().getInteger(ACCOUNTSCALE));
                                    }else{
                                        accountMap.replace(number,null);
                                    }
                                }else {
                                    if(data.getBillWrap().getBill().getData().getInteger(ACCOUNTSCALE)!=null){
                                        accountMap.put(number,data.getBillWrap().getBill().getData().getInteger(ACCOUNTSCALE));
                                    }
                                }
                            }
                        }
                        // Each stored record is updated when its map value is non-null and deleted
                        // otherwise; either way its number leaves the map, so the map keeps only
                        // numbers that had no stored record.
                        for(DynamicObject account: accountscale){
                            if(accountMap.get(account.getString(ACCOUNTNUMBER))!=null) {
                                account.set("scale", accountMap.get(account.getString(ACCOUNTNUMBER)));
                                SaveServiceHelper.update(account);
                                accountMap.remove(account.getString(ACCOUNTNUMBER));
                            }else {
                                QFBuilder qfBuilder = new QFBuilder();
                                qfBuilder.add(new QFilter("model", "=", modelId));
                                qfBuilder.add(new QFilter(ACCOUNTNUMBER, "=", account.getString(ACCOUNTNUMBER)));
                                DeleteServiceHelper.delete("bcm_accountscale", qfBuilder.toArray());
                                accountMap.remove(account.getString(ACCOUNTNUMBER));
                            }
                        }
                        // Remaining entries were added from the spreadsheet only with non-null
                        // scales, so each becomes a new bcm_accountscale record, saved one at a
                        // time.
                        for(Map.Entry<String,Integer> key: accountMap.entrySet()){
                            DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("bcm_accountscale");
                            newData.set("model",modelId);
                            newData.set(ACCOUNTNUMBER,key.getKey());
                            newData.set("scale",key.getValue());
                            SaveServiceHelper.save(new DynamicObject[]{newData});
                        }
                    }
                } catch (Throwable e) {
                    LOG.error("dimension_import_submit nonshare_member rollback, error:" + e.getMessage(), e);
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
            LOG.info(genLogPrefix("override.nonsharemember.update") + String.format("batchSize: %s, cost time: %s", needOverrideEntries.size(), (System.currentTimeMillis() - tempTick)));


            // Cache refresh and handlers run only after the transaction closed without error and
            // only outside dry runs; the handlers receive only the overridden entries.
            if (!ImportContextHolder.isDryRun()) {
                long upCacheTick = System.currentTimeMillis();
                ImportContextHolder.getOrCreateBatchDbCacheInstance().updateMembers(needOverrideEntries.stream().map(OverrideResultEntry::getOverridDy).collect(Collectors.toList()));
                LOG.info(genLogPrefix("override.nonsharemember.updateCache") + String.format("batchSize: %s, cost time: %s", needOverrideEntries.size(), (System.currentTimeMillis() - upCacheTick)));
            }


            if (!ImportContextHolder.isDryRun()) {
                //执行覆盖后的处理器
                for (IDimensionImportHandler handler : handlers) {
                    long handlerStartTick = System.currentTimeMillis();
                    handler.postOverride(needOverrideEntries);
                    LOG.info(genLogPrefix("override.handler." + handler.getClass().getSimpleName()) +
                            String.format("log-size: %s, cost time: %s", needOverrideEntries.size(), (System.currentTimeMillis() - handlerStartTick)));
                }
            }
        }

        // Results keep the order returned by batchHandle and carry list indexes; saveBatch sorts
        // them later.
        List<ImportResultEntry> importEntries = new ArrayList<>(rawOverrideEntries.size());
        for (OverrideResultEntry entry : rawOverrideEntries) {
            if (entry.isNeedOverride()) {
                DynamicObject overrideDy = entry.getOverridDy();
                importEntries.add(ImportResultEntry.success(overrideDy.getLong("id"), overrideDy, entry.getBillWrap().getListIndex()));
            } else {
                importEntries.add(ImportResultEntry.error(ImportMsgUtils.currentNumberNotExists(), entry.getBillWrap().getListIndex()));
            }
        }
        return importEntries;
    }


    /**
     * 组织覆盖实体
     */
    private List<OverrideResultEntry> handleAssembleOverrideMemberEntity(final List<ImportBillIndexWrap> billDataList) {
        // The existing record is changed in place, so a deep clone is taken first as the
        // before-image. The parent number is read from longnumber before and after
        // assemMemberTree, so a move shows up: "Root!A!X" re-parented under "Root!B" gives old "A"
        // and new "B".
        List<OverrideResultEntry> rawOverrideEntries = new ArrayList<>(billDataList.size());

        for (ImportBillIndexWrap billIndexWrap : billDataList) {
            Optional<DynamicObject> existRecordDy = RowDataExtUtil.getExistingRecord(billIndexWrap.getBill());
            if (existRecordDy.isPresent()) {

                DynamicObject existRecordBak = (DynamicObject) OrmUtils.clone(existRecordDy.get(), existRecordDy.get().getDataEntityType(), true, false);
                String oldParentNumber = getParentNumberByDyn(existRecordDy.get());
                // memberDy is null here, so the tree record keeps its existing member link.
                assemMemberTree(billIndexWrap.getBill(), existRecordDy.get(), null, false);
                assemEffDate(billIndexWrap.getBill(), existRecordDy.get(), false);
                String newParentNumber = getParentNumberByDyn(existRecordDy.get());

                rawOverrideEntries.add(new OverrideResultEntry(billIndexWrap, oldParentNumber, newParentNumber, existRecordBak, existRecordDy.get(), true));
            } else {
                rawOverrideEntries.add(OverrideResultEntry.isSkip(billIndexWrap));
            }
        }


        return rawOverrideEntries;
    }

    /**
     * 组织成员层级
     */
    public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
        // Serves both insertion and override. name is written only when the row has one. level is
        // the parent's level plus one, and longnumber is the parent's longnumber plus '!' and the
        // number: a parent at level 2 with "Root!A" and number "B" yields level 3 and "Root!A!B".
        // The parent must already be attached to the row.
        Map<String, Object> data = bill.getData();
        if (data.get("name") != null) {
            memberTreeDy.set("name", data.get("name"));
        }
        if (memberDy != null) {
            memberTreeDy.set("member", memberDy);
        }
        DynamicObject parent = RowDataExtUtil.getParent(bill).get();
        Object aggoprt  = data.get("aggoprt");
        long parentId = parent.getLong("id");
        int parentLevel = parent.getInt("level");
        String parentLongNum = parent.getString("longnumber");
        Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
        // Rows with an existing record keep their stored id. storagetype defaults to 2 when absent
        // and is parsed as an integer; a value of 3 fills fields from the base member, any other
        // value from the spreadsheet.
        if (existingDy.isPresent()) {
            int storageType = data.get("storagetype") == null ? 2 : Integer.parseInt(data.get("storagetype").toString());
            memberTreeDy.set("parent", parentId);
            memberTreeDy.set("storagetype", storageType);

            if (storageType == 3) {
                assemByBaseMember(memberTreeDy, (String) data.get("number"));
            } else {
                assemBySpecialExcel(bill, memberTreeDy);
            }
            // An empty aggoprt value keeps the stored one for existing records, while new records
            // default to 1.
            if (aggoprt == null) {
                aggoprt = existingDy.get().get("aggoprt");
            }
            memberTreeDy.set("level", parentLevel + 1);
            memberTreeDy.set("longnumber", parentLongNum + '!' + data.get("number"));
            // Shield rules are saved only on this path, that is, only for rows with an existing
            // record.
            setShieldRuleProperty(memberTreeDy, bill, storageType);
        } else {
            // New rows take the id assigned in beforeValidation and start as leaves; share rows
            // copy fields from the non-share member with the same number, which must exist because
            // the Optional is read without a check.
            memberTreeDy.set("id", RowDataExtUtil.getId(bill));
            memberTreeDy.set("parent", parentId);
            memberTreeDy.set("storagetype", data.get("storagetype") == null ? 2 : data.get("storagetype"));

            if (Objects.isNull(parentLevel)) {
                DynamicObject dy = PersistProxy.instance.getById(parentId, false);
                parent.set("level", dy.getString("level"));
                parent.set("longnumber", dy.getString("longnumber"));
            }
            memberTreeDy.set("level", parentLevel + 1);
            memberTreeDy.set("isleaf", true);
            memberTreeDy.set("longnumber", parentLongNum + '!' + data.get("number"));
            if (ImportHelper.isShareType(data)) {
                DynamicObject existingStoreData = PersistProxy.instance.getNonShareMember(ImportHelper.getNumber(memberTreeDy), false).get();
                assemBySpecialExcelForShareMember(existingStoreData, memberTreeDy);
            } else {
                assemBySpecialExcel(bill, memberTreeDy);
            }
            if (aggoprt == null) {
                aggoprt = 1;
            }
        }
        // aggoprt is always written for new records, but for existing records only when the model
        // parameter CM039 is true; otherwise the stored value is left as it is.
        boolean updateAgg = ConfigServiceHelper.getBoolParam(modelId, "CM039");
        if (aggoprt != null && (updateAgg || !existingDy.isPresent())) {
            memberTreeDy.set("aggoprt", aggoprt);
        }
        // User-defined property values attached to the row go into numbered columns: a property
        // with sequence 3 and value id 77 sets dpropertyid3 to 77.
        Map<String,Pair<Integer, Long>> definedPropSeqIdMap = RowDataExtUtil.getDefinedProps(bill);
        for(Map.Entry<String, Pair<Integer, Long>> seqIdEntry : definedPropSeqIdMap.entrySet()) {
            Integer seq =  seqIdEntry.getValue().p1;
            Long propValueId =  seqIdEntry.getValue().p2;
            memberTreeDy.set("dpropertyid" + seq, propValueId);
        }
    }

    /**
     * 创建或更新屏蔽规则，DryRun模式下不处理
     */
    protected void setShieldRuleProperty(final DynamicObject memberTreeDy,final ImportBillData bill, final int storageType) {
        // DryRun模式不入库
        if (ImportContextHolder.isDryRun()) {
            return;
        }

        // Rows from a spreadsheet without a shielddim column leave the stored rules untouched; a
        // null shielddim value is passed on and then ignored by saveShieldRule.
        boolean hasColOfShieldDim = bill.getEntityMapping().getCols().containsKey("shielddim");
        if (!hasColOfShieldDim) {
            return;
        }

        Object excelShieldDim = bill.getData().get("shielddim");
        saveShieldRule(String.valueOf(this.modelId), this.dimensionId, String.valueOf(storageType),
                excelShieldDim, memberTreeDy.getLong("id"));
    }

    /**
     * 创建或更新屏蔽规则
     * @param modelId  模型ID
     * @param dimId   维度ID
     * @param storageType 存储类型
     * @param shielddim 待屏蔽的维度(excel格式)
     * @param memberId 成员ID
     */
    protected void saveShieldRule(String modelId,long dimId,String storageType,Object shielddim,long memberId) {
        // Only storage and unshare members get rules, and only when a shielddim value is given.
        // The value is filtered into a set of dimensions. A non-empty set is joined with commas
        // and resolved to a rule id, while an empty set leaves the id at 0. The member is saved
        // with whichever id results.
        if (StorageTypeEnum.STORAGE.index.equals(storageType) || StorageTypeEnum.UNSHARE.index.equals(storageType)) {
            ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
            long srId = 0L;
             if (shielddim != null ) {
                 Set<String> shieldDimSet = ShieldRuleContentValidator.excelDimsFormatFilter(shielddim, modelId, dimId);
                 if(shieldDimSet.size() > 0) {
                     String shields = String.join(",", shieldDimSet);
                     srId = srb.getShieldRule(dimensionId, shields);
                 }
                 srb.save(dimId, memberId, srId);
            }
        }
    }

    /**
     * Only share rows are touched: they point copyfrom at the non-share member with the same
     * number and take its name, plus isindependentorg in the entity tree. This runs after
     * assemMemberTree, so the copied name replaces any name from the row; without such a member
     * the row is left unchanged.
     */
    private void assemCopyfrom(ImportBillData bill, DynamicObject memberTreeDy){
        if(ImportHelper.isShareType(bill.getData())){
            Optional<DynamicObject> existingMemberOpt = PersistProxy.instance.getNonShareMember(ImportHelper.getNumber(memberTreeDy), false);
            if(existingMemberOpt.isPresent()){
                memberTreeDy.set("copyfrom", existingMemberOpt.get().getLong("id"));
                memberTreeDy.set("name", existingMemberOpt.get().getString("name"));
                if("bcm_entitymembertree".equals(ImportContextHolder.getEntityName())){
                    memberTreeDy.set("isindependentorg", existingMemberOpt.get().getString("isindependentorg"));
                }
            }
        }
    }


    /**
     * 从基础维度构建数据
     */
    public abstract void assemByBaseMember(DynamicObject memberTreeDy, String number);

    /**
     * 从Excel中构建对应字段
     */
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        // description is written only when the column exists in the row map, so an override from a
        // file without it keeps the stored text; the modifier is always set to the current user.
        if (bill.getData().keySet().contains("description")) {
            memberTreeDy.set("description", bill.getData().get("description"));
        }
        memberTreeDy.set("modifier", RequestContext.get().getUserId());
    }

    /**
     * 设置共享成员的相关信息
     */
    public abstract void assemBySpecialExcelForShareMember(DynamicObject existingStoreData, DynamicObject memberTreeDy);

    /**
     * 组织实体基础数据
     */
    public void assemMemberDySysField(Map<String, Object> data, DynamicObject memberDy) {
        // Called for both the member and the tree record, so each gets its own fresh global id;
        // the number is trimmed and cut to the entity's field length.
        memberDy.set("id", DBServiceHelper.genGlobalLongId());
        memberDy.set("number", getTruncateSring(data, memberDy, "number"));
        memberDy.set("name", data.get("name"));
        memberDy.set("model", modelId);
        memberDy.set("dimension", dimensionId);
        DimensionServiceHelper.initCommonDyObject(memberDy);
    }

    /**
     * 根据DynamicObject读取上级number
     */
    private String getParentNumberByDyn(DynamicObject dy) {
        // Takes the second-to-last segment of longnumber, so "Root!A!B" gives "A"; the longnumber
        // must have at least two segments.
        String oldLongNumber = dy.getString("longnumber");
        String[] split = oldLongNumber.split("!");
        //截取上级number
        return split[split.length - 2];
    }

    /**
     * 截断数据
     */
    public String getTruncateSring(Map<String, Object> data, DynamicObject memberDy, String sKey) {
        // Trims the value and cuts it to the property's maximum length, doubled for keys
        // containing "name": with a maximum of 50, a 60-character number becomes 50 characters
        // while a 60-character name stays whole. The key must map to a TextProp and the value must
        // be non-null.
        TextProp tpBaseNameProp = (TextProp) memberDy.getDynamicObjectType().getProperty(sKey);
        int iNameLen = tpBaseNameProp.getMaxLenth();
        String trim = data.get(sKey).toString().trim();
        int len = trim.length();
        if (sKey.toLowerCase(Locale.ENGLISH).contains("name")) {
            len = Math.min(len, iNameLen * 2);
        } else {
            len = Math.min(len, iNameLen);
        }
        return trim.substring(0, len);
    }

    /**
     * Empty hook for subclasses; it is called with isInit true when building new records and false
     * when overriding.
     */
    public void assemEffDate(ImportBillData bill, DynamicObject treeMem,boolean isInit) {
        return;
    }

    /**
     * 企业合并中拆分出来的管理分录
     */
    public static void setEnPartValue(String entityName, DynamicObject memberTreeDy) {
        // Acts only for bcm_entitymembertree. A new part record is saved per inserted row outside
        // dry runs; in a dry run the id is still generated and set on the tree, with no part
        // saved.
        if ("bcm_entitymembertree".equals(entityName)) {
            Long id = DBServiceHelper.genGlobalLongId();
            if (!ImportContextHolder.isDryRun()) {
                DynamicObject part = BusinessDataServiceHelper.newDynamicObject("bcm_entitymemberpart");
                part.set("id", id);
                part.set("mergernode", 0);
                part.set("isoffsetentry", 0);
                SaveServiceHelper.save(new DynamicObject[] {part});
            }
            memberTreeDy.set("entitypart", id);
        }
    }


    /**
     * Entity id of the non-tree member record; setContext reads it once.
     */
    public abstract String getMemberName();

    /**
     * Example: entity "bcm_x", batch 2 and "validation" give "dimension_import:: entity: bcm_x,
     * batch: 2, operate: validation, "; batch shows 0 before the first save.
     */
    public String genLogPrefix(String operationName) {
        return String.format("dimension_import:: entity: %s, batch: %s, operate: %s, ", this.entityName, curBatch, operationName);
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        // 粗粒度日志记录
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // Needs the dimension loaded by initImportContext, since membermodel is read from it; each
        // call adds one application log entry.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion,  modelId,  dimension.getString("membermodel"));
        logService.addLog(logInfo);

    }
    /**
     * 获取业务对象标识
     *
     * @return 对象标识
     */
    @Override
    public String getBizEntityNumber() {
        return null;
    }

    /**
     * 获取业务AppId
     */
    @Override
    public String getBizAppId() {
        return null;
    }
}
