/*
 * Imports batches of rows into records and writes one operation log for the whole run. For each
 * batch, save first fills in row ids by import type, then validates rows in chunks through the
 * subclass's validateBillData. Failed rows are logged and dropped, and the rest go to saveBatch,
 * which inserts, updates or does both, each in its own new transaction, and returns error text
 * keyed by row id. Subclasses supply the existing-record lookup, validation and the DynamicObject
 * builders, and may use the afterSaveBatch hook. When importData ends, afterImport logs a result
 * that depends on whether any row was saved.
 */
package kd.fi.bcm.formplugin.importhelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.webapi.DefaultOperate;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;

public abstract class AbsCommonImport extends BatchImportPlugin implements IImportPlugin {
	
	private static final Log log = LogFactory.getLog(AbsCommonImport.class);
	
	/**
	 * 影响成功失败
	 */
	private boolean success=false;
	/**
	 * Bill form id copied from the import context in setContext; it names the entity for id
	 * generation and appears in log prefixes and the operation log.
	 */
	protected String entityName;
	
	/**
	 * Row-data key that holds the record's primary id; results and error maps are matched to rows
	 * by this value.
	 */
	protected static final String EXT_ID = "id";
	/**
	 * Row-data key for the matched database record; a non-null value here is what makes the
	 * override paths update a row instead of inserting it.
	 */
	protected static final String EXT_EXISTING_RECORD = "existingRecordDy";
	/**
	 * Passed with BATCH_THRESHOLD as the size arguments of BatchProcessHelper.batchHandle when
	 * validating a batch.
	 */
	public static final int BATCH_SINGLE = 100;
	public static final int BATCH_THRESHOLD = 200;

    private String getResultMessage()
    {
        // The success flag is only ever set to true, in save, once a batch saves at least one row;
        // if every batch fails, or importData throws before saving, the log reports failure.
        if(success)
        {
        	return ResManager.loadKDString("成功", "AbsCommonImport_3", "fi-bcm-formplugin", new Object[0]);
        }
        else
        {
        	return ResManager.loadKDString("失败", "AbsCommonImport_4", "fi-bcm-formplugin", new Object[0]);
        }
    } 
    
    
    private String getOperationImport()
    {
    	return ResManager.loadKDString("导入", "AbsCommonImport_5", "fi-bcm-formplugin", new Object[0]);
    }
	
    /**
     * Key fields default to the id column only.
     */
    public String getDefaultKeyFields() {
        return EXT_ID;
    }
	
	@Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Keeps only the inherited override option whose value is "id", so override matching can
        // be chosen on id alone.
        List<ComboItem> onlyNumberShow = new ArrayList<>(10);
        for (ComboItem item : super.getOverrideFieldsConfig()) {
            if (EXT_ID.equals(item.getValue())) {
                onlyNumberShow.add(item);
            }
        }
        return onlyNumberShow;
    }
	
	@Override
    protected int getBatchImportSize() {
        // Rows handed to save per call.
        return 1000;
    }

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        // Must run before save, since id generation and logging read entityName.
        entityName = ctx.getBillFormId();
        return this;
    }

  @Override
    public AbstractOperateWebApi getSaveWebApi() {
        return new DefaultOperate();
    }

    private List<Optional<String>> validateBatchBills(List<ImportBillData> bills) {
        // Results are positional: entry i belongs to bills[i], and save relies on this order. An
        // exception is turned into that row's message, so one bad row does not abort the chunk.
        List<Optional<String>> billValidateResults = new ArrayList<>(bills.size());
        for (ImportBillData bill : bills) {
            try {
                billValidateResults.add(validateBillData(bill));
            } catch (Exception e) {
                log.error("Failed to validate bill: " + bill.getData() + " for " + e.getMessage(), e);
                billValidateResults.add(Optional.of(e.getMessage()));
            }
        }
        return billValidateResults;
    }

	/**
	 * An empty Optional means the row is valid; a present value is the error text shown for that
	 * row.
	 */
	protected abstract Optional<String> validateBillData(ImportBillData bill);
	
	
	@Override
	protected void importData() {
		// Any throwable from the base import is caught and logged so that afterImport still runs
		// and writes the operation log.
		try {
		   super.importData();
		}catch(Throwable e) {
			log.error("absCommonImport error", e);
		}
		afterImport();;
	}
	
     protected void afterImport()
     {
    	 AppLogInfo logInfo=OperationLogUtil.buildLogInfo();
         // The model id is read from the "BcmModelId" option, which invokeOperation sets on the
         // start form.
         logInfo.setBizAppID(AppMetadataCache.getAppInfo(ctx.getAppId()).getId());
         OperationLogUtil.buildLogInfo(logInfo, getOperationImport(), getResultMessage(), LongUtil.toLong(ctx.getOption().get("BcmModelId")),entityName);
         OperationLogUtil.writeOperationLog(logInfo);
     }
	
	
	@Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        int batchSize = rowdatas.size();
        long sTick = System.currentTimeMillis();
        try {
            // Must come before validation so that each row already holds its id and, for override
            // types, its existing record; validators and result building read both.
            beforeValidation(rowdatas);
            // allValidateResults follows the order of rowdatas, which lets the loop below pair
            // them by index.
            List<Optional<String>> allValidateResults = BatchProcessHelper.batchHandle(rowdatas, BATCH_THRESHOLD, BATCH_SINGLE, this::validateBatchBills, null, BatchProcessHelper.Scene.CPU);
            List<BillResult> savedBillResults = new ArrayList<>(16);
            List<ImportBillData> validatedBillData = new ArrayList<>(16);
            Iterator<ImportBillData> rowDataIter = rowdatas.iterator();
            int index = 0;
            int validIndex = 0;
            // Failed rows are removed from the caller's rowdatas list itself. validIndex counts
            // survivors only: with rows A, B and C where B fails, A gets index 0 and C gets index
            // 1.
            while (rowDataIter.hasNext()) {
                ImportBillData data = rowDataIter.next();
                Optional<String> validMsg = allValidateResults.get(index);
                if (validMsg.isPresent()) {
                    logger.log(data.getStartIndex(), validMsg.get()).fail();
                    rowDataIter.remove();
                } else {
                    validatedBillData.add(data);
                    BillResult result = new BillResult();
                    result.setIndex(validIndex++);
                    result.setNumber(data.getData().getString("number"));
                    result.setSucess(true);
                    result.setData(data.getData());
                    // Uses the id set by beforeValidation; results are later matched to save
                    // errors by this value.
                    result.setId(data.getData().getLong(EXT_ID));
                    savedBillResults.add(result);
                }
                index++;
            }
            log.info(genLogPrefix("validation") + String.format("batchSize: %s, cost time: %s", batchSize, (System.currentTimeMillis() - sTick)));
            long duTick = System.currentTimeMillis();
            ApiResult apiResult = new ApiResult();
            if (!validatedBillData.isEmpty()) {
                Map<Object,String> errResult = saveBatch(validatedBillData);
                // Success needs at least one validated row whose id is absent from the error map.
                // With three rows and two errors, one row saved, so the flag becomes true.
                if(validatedBillData.stream().anyMatch(d -> !errResult.containsKey(d.getData().getLong(EXT_ID)))) {
                	success=true;
                }
                // Rows whose id has an error are marked failed with that message. Their results
                // stay in the list, and the whole ApiResult is flagged unsuccessful.
                if(!CollectionUtils.isEmpty(errResult)) {
                	 savedBillResults.forEach(t->{
                     	if(Objects.nonNull(errResult.get(t.getId())))
                     	{
                     		t.setSucess(false);
                     		t.setMessage(errResult.get(t.getId()));
                     	}
                     	
                     });
                	apiResult.setSuccess(false);
                }
            }
            log.info(genLogPrefix("dataUpdated")+ String.format("size: %s, cost time: %s", validatedBillData.size(), (System.currentTimeMillis() - duTick)));
            long puTick = System.currentTimeMillis();
            // The hook is skipped in dry runs, and its exceptions are only logged, so the built
            // results are still returned.
            if (!ImportContextHolder.isDryRun()) {
                try {
                    afterSaveBatch(validatedBillData, savedBillResults);
                } catch (Exception e) {
                    log.error("afterImport error: ", e);
                }
            }
            // The returned data holds every validated row, including failed saves; rows that
            // failed validation were already reported through the logger.
            List<Map<String, Object>> apiResultData = new ArrayList<>(10);
            savedBillResults.forEach(t -> apiResultData.add(t.toMap()));
            apiResult.setData(apiResultData);
            log.info(genLogPrefix("postUpdated")+ String.format("size: %s, cost time: %s", validatedBillData.size(), (System.currentTimeMillis() - puTick)));
            return apiResult;
        } finally {
            // Runs even when save throws, so total time is always logged.
            log.info(genLogPrefix("finished") + String.format("cost: %s", (System.currentTimeMillis() - sTick)));
        }
    }
    
    protected void afterSaveBatch(List<ImportBillData> validatedBillData, List<BillResult> resultEntries) {
    }
    
    /**
     * Dispatches on the import type from the context and returns error text keyed by row id; an
     * unknown type throws instead of saving.
     */
    protected Map<Object,String> saveBatch(List<ImportBillData> billDataList) {
        /*
         * 按导入类型保存数据, 返回以ID为键的失败原因
         */
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        // Subclasses may override saveBatch, but the default routes each type to one of the three
        // save methods below.
        switch (importType) {
            case NEW: {
                return saveNew(billDataList);
            }
            case OVERRIDE: {
                return saveOverride(billDataList);
            }
            case OVERRIDENEW: {
                return saveOverrideNew(billDataList);
            }
            default: {
                throw new KDBizException(ResManager.loadKDString("导入类型有误。","AbsCommonImport_1","fi-bcm-business",new Object[0]));
            }
        }
    }
    
    
    protected String genLogPrefix(String operationName) {
        return String.format("common_import:: entity: %s, operate: %s, ", this.entityName, operationName);
    }
    
    private void beforeValidation(List<ImportBillData> rowdatas) {
        /*
         * 默认在保存前(校验前), 根据导入类型更新ID
         */
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        // Other import types leave the row ids untouched.
        switch (importType) {
            case NEW: {
                updateWithNewId(rowdatas);
                break;
            }
            case OVERRIDE: {
                updateWithExistId(rowdatas, false);
                break;
            }
            case OVERRIDENEW: {
                updateWithExistId(rowdatas, true);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Rows with a database match take the stored id and record. Unmatched rows get fresh ids only
     * when addNew is true; otherwise they keep whatever id they had, and saveOverride reports them
     * as not found.
     */
    protected void updateWithExistId(List<ImportBillData> rowdatas, boolean addNew) {
        List<ImportBillData> newDataList = Lists.newArrayListWithCapacity(16);
        for (ImportBillData rowData : rowdatas) {
           Optional<DynamicObject> dbOld = getDbOld(rowData);
           if(dbOld.isPresent()) {
               rowData.getData().put(EXT_ID, dbOld.get().getLong(EXT_ID));
               rowData.getData().put(EXT_EXISTING_RECORD, dbOld.get());
           }else if (addNew) {
                newDataList.add(rowData);
            }
        }
        if (!CollectionUtils.isEmpty(newDataList)) {
            // All fresh ids for unmatched rows are fetched in one call.
            updateWithNewId(newDataList);
        }
    }
    
   protected abstract Optional<DynamicObject> getDbOld(ImportBillData bill);
    
   protected void updateWithNewId(List<ImportBillData> rowdatas) {
        if (CollectionUtils.isEmpty(rowdatas)) {
            return;
        }
        // One generated id per row, assigned in list order.
        long[] ids = DBServiceHelper.genLongIds(this.entityName, rowdatas.size());
        for (int j = 0; j < rowdatas.size(); ++j) {
            rowdatas.get(j).getData().put(EXT_ID, ids[j]);
        }
    }
   
   /**
    * Keeps only stack frames from kd.fi.bcm classes. The simple form is file:line, and a
    * stackLimit of zero or less keeps all frames; a limit of 2 over five frames keeps the first
    * two. The text is the unexpected-error prefix, the exception message, the request trace id in
    * brackets, and the comma-joined frames.
    */
   public static String buildExceptionMsg(Exception e, int stackLimit, boolean isSimple) {
       List<String> stackMsgs = Arrays.stream(e.getStackTrace()).filter(ele -> {
           return (ele.getClassName().startsWith("kd.fi.bcm"));
       }).map(ele -> {
           return (isSimple ? String.format("%s:%s", ele.getFileName(), ele.getLineNumber()) : ele.toString());
       }).collect(Collectors.toList());
       if (stackLimit > 0) {
           stackMsgs = stackMsgs.subList(0, Math.min(stackMsgs.size(), stackLimit));
       }
       return String.format("%s %s[%s] %s", ImportMsgUtils.unexpectedError(), e.getMessage(), RequestContext.get().getTraceId(), String.join(",", stackMsgs));
   }
    
   /**
    * Each row in the list gets the same message under its id. This matches the single-transaction
    * save, where one exception fails the whole list.
    */
   protected Map<Object,String> buildErrorMap(List<ImportBillData> billDataList, Exception e,Map<Object,String> errorMap) {
       Iterator<ImportBillData> iter = billDataList.iterator();
	   while (iter.hasNext()) {
           ImportBillData t = iter.next();
           errorMap.put(t.getData().getLong(EXT_ID),buildExceptionMsg(e, 2, true));
       }
	   return errorMap;
   }
    
    
   protected abstract DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList);
    
    
   protected abstract DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList);
    
    /**
     * @param billDataList
     * @return error results.
     */
    protected Map<Object,String> saveNew(List<ImportBillData> billDataList) {
    	// All rows are inserted together in one new transaction.
    	return batchInsert(billDataList, Maps.newHashMapWithExpectedSize(16));
    }
    
    protected Map<Object,String> saveOverrideNew(List<ImportBillData> billDataList) {
        /*
         * 默认覆盖新增导入，不需要重写
         */
        List<ImportBillData> needInsert = Lists.newArrayListWithCapacity(16);
        List<ImportBillData> needUpdate = Lists.newArrayListWithCapacity(16);
        for (ImportBillData billData : billDataList) {
            // Rows are split by whether an existing record was attached during beforeValidation.
            if (Objects.nonNull(billData.getData().get(EXT_EXISTING_RECORD))) {
                needUpdate.add(billData);
            } else {
                needInsert.add(billData);
            }
        }
        Map<Object,String> errorMap = Maps.newHashMapWithExpectedSize(16);
        // Updates run before inserts, each in its own transaction, so a failed insert does not
        // roll back saved updates. Both record their errors in the same map.
        batchUpdate(needUpdate, errorMap);
        batchInsert(needInsert, errorMap);
        return errorMap;
    }
    
    protected Map<Object,String> saveOverride(List<ImportBillData> billDataList) {
        /*
         * 默认覆盖导入，不需要重写
         */
        List<ImportBillData> needUpdate = Lists.newArrayListWithCapacity(16);
        Map<Object,String> errorMap = Maps.newHashMapWithExpectedSize(16);
        for (ImportBillData billData : billDataList) {
            if (Objects.nonNull(billData.getData().get(EXT_EXISTING_RECORD))) {
                needUpdate.add(billData);
            } else {
            	// Rows with no matching record are reported as not found and are not inserted.
            	errorMap.put(billData.getData().getLong(EXT_ID),ResManager.loadKDString("未找到匹配记录不更新。","AbsCommonImport_2","fi-bcm-formplugin",new Object[0]));
            }
        }
        return batchUpdate(needUpdate, errorMap );
    }
    
    protected Map<Object,String> batchUpdate(List<ImportBillData> billDataList,Map<Object,String> errorMap) {
        if (CollectionUtils.isEmpty(billDataList)) {
            return errorMap;
        }
        // requiresNew runs this save in a separate transaction. On any exception it is marked for
        // rollback, and every row in the list is mapped to the error.
        try (TXHandle tx = TX.requiresNew("updateBatch")){
            try {
                DynamicObject[] dys = buildUpdateDynamicObject(billDataList);
                SaveServiceHelper.update(dys);
            }catch (Exception e) {
                log.error("update_import_submit rollback, error:" + e.getMessage(), e);
                tx.markRollback();
                return buildErrorMap(billDataList, e,errorMap);
            }
        }
        return errorMap;
    }
    
    protected Map<Object,String> batchInsert(List<ImportBillData> billDataList,Map<Object,String> errorMap) {
        if (CollectionUtils.isEmpty(billDataList)) {
            return errorMap;
        }
        // Same pattern as batchUpdate, but builds new objects and saves them instead of updating.
        try (TXHandle tx = TX.requiresNew("insertBatch")){
            try {
                DynamicObject[] dys = buildInsertDynamicObject(billDataList);
                SaveServiceHelper.save(dys);
            }catch (Exception e) {
                log.error("insert_import_submit rollback, error:" + e.getMessage(), e);
                tx.markRollback();
                return buildErrorMap(billDataList, e,errorMap);
            }
        }
        return errorMap;
    }
    
    //普通导入
    public static void invokeOperation(String entityName, String pluginPath, CloseCallBack closeCallBack, Object modelId, ApplicationTypeEnum type, IFormView view, String listName) {
        // Opens the import start form as a modal dialog and registers pluginPath as its only
        // enabled plugin. It also passes the entity, the calling view's app id as the service id,
        // the report type and the list name. The model id is sent as both "modelid" and
        // "BcmModelId"; afterImport reads the second.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_batch_bos_importstart");
        Map<String, Object> parameter = new HashMap<>();
        List<Object> plugins = new ArrayList<>();
        Map<String, Object> plugin = new LinkedHashMap<>();
        plugin.put("Type", 0);
        plugin.put("_Type_", "Plugin");
        plugin.put("ClassName", pluginPath);
        boolean enabled=true;
        plugin.put("Enabled",enabled);

        plugin.put("rowKey", null);
        plugins.add(plugin);
        parameter.put("plugins", plugins);
        showParameter.setCustomParams(parameter);
        showParameter.setCustomParam("BillFormId", entityName);
        // 设置webapi 的服务标识
        showParameter.setCustomParam("ServiceAppId", view.getFormShowParameter().getAppId());
        showParameter.setCustomParam("reporttype", type.getOIndex());
        showParameter.setCustomParam("modelid", modelId);
        showParameter.setCustomParam("BcmModelId", modelId);
        showParameter.setCustomParam("ListName", listName);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
    
    
    

}
