/*
 * Imports adjustment entries from uploaded Excel files and saves them as adjustment heads with
 * their data rows. resolveExcel parses each file into bills through a custom sheet handler. save
 * then runs three stages in order. dealRowDatas groups the bills by adjustment number.
 * readyDataForBatchSave resolves every member number in the batch with bulk lookups and validates
 * the result. convert2AdjustModel builds the head and row objects, drops entries whose number
 * already exists for the same scenario, year and period, and saves everything in one transaction.
 * The stages share the scheme context sctx, which the first batch fixes from its model number, and
 * the adjustImpModel field, which holds the entry currently being converted.
 */
package kd.fi.bcm.formplugin.adjust.importplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.impexport.AbstractImpModel;
import kd.fi.bcm.formplugin.impexport.AdjustImportValidator;
import kd.fi.bcm.formplugin.impexport.BillResult;
import kd.fi.bcm.formplugin.impexport.ImpBaseDataModel;
import kd.fi.bcm.formplugin.impexport.ImportPreDataModel;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

/**
 * 通用调整分录批量导入插件
 *
 */
public class AdjustCommonImportPlugin extends BatchImportPlugin {

    /**
     * Keys used both in the parsed bill maps and as property names on the adjustment and
     * adjustment-data dynamic objects.
     */
    private static final String OLAPORG = "olaporg";
    private static final String NUMBER = "number";
    private static final String ENTITY = "entity";
    private static final String SCENARIO = "scenario";
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final String MODEL = "model";
    private static final String SHOW_NUMBER = "shownumber";
    private static final String DEBIT = "debit";
    private static final String AUDIT_TRAIL = "audittrail";
    private static final String PROCESS_IMP = "process_imp";
    private static final String DIMENSION = "dimension";
    private static final String DATA_SORT = "datasort";
    private static final String ADJUST = "adjust";
    private static final String GROUP_NUM = "groupnum";
    private static final String TEMPLATE_CATALOG = "templatecatalog";
    private static final String SUM_MONEY = "summoney";
    private static final String CREDIT = "credit";
    private static final String VIEW_MEMB_ID = "viewmemb_Id";
    
    /**
     * Stays null until the first getMemberPermByDimNum call, then caches whether the scheme's
     * model is in the user's limited model list for the rest of this instance's life.
     */
    private Boolean isModelPerm = null;
    /**
     * Shared map returned in place of per-dimension permissions when isModelPerm is true; callers
     * must not write to it, because every instance sees it.
     */
    private static final Map EMPTY_PERM = new HashMap<>();
    /**
     * Set once in readyDataForBatchSave from the model number of the first batch and never
     * replaced, so later saves on the same instance keep using that scheme.
     */
    private SchemeContext sctx;
    private static final Log logger_orgin = LogFactory.getLog(AdjustCommonImportPlugin.class);
    /**
     * Holds the entry currently being converted; convert2AdjustModel assigns it at the top of each
     * loop pass, and getImpBaseDataModel reads it, so that lookup is only valid inside that loop.
     */
    private AdjustImpModel adjustImpModel;

    public AdjustCommonImportPlugin() {
    }

    /**
     * Returns the keys of the two radio fields that this plugin reports as its default locked UI
     * fields.
     */
    public List<String> getDefaultLockUIs() {
        List<String> lockUIs = new ArrayList(2);
        lockUIs.add("radiofield1");
        lockUIs.add("radiofield2");
        return lockUIs;
    }

    /**
     * Bills are matched on the adjustment number field.
     */
    public String getDefaultKeyFields() {
        return NUMBER;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
    }

    /**
     * Handles each uploaded URL independently: a failure in one file is logged against that URL
     * and does not stop the others. The nested try and the manual close reproduce
     * try-with-resources, so an error from close is attached as suppressed to an earlier failure
     * instead of hiding it.
     */
    protected void resolveExcel() {
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader reader = new ExcelReader();
        Map<String, Object> option = this.ctx.getOption();
        for (String url : this.ctx.getAllUrls()) {
            try {
                InputStream in = service.getInputStream(url);
                Throwable throwable = null;
                try {
                    // A query entity type is unwrapped so that the sheet handler always receives
                    // the underlying main entity type.
                    MainEntityType mainEntityType = buildMainEntityType((JSONObject) null);
                    if (mainEntityType instanceof QueryEntityType) {
                        mainEntityType = ((QueryEntityType) mainEntityType).getMainEntityType();
                    }
                    // The heartbeat is read by reflection. The field is looked up on the runtime
                    // class and its superclasses, and a missing field yields null plus an error
                    // log.
                    reader.read(in,
                            new AdjustBatchImportSheetHandler(this.ctx, mainEntityType, url, option,
                                    (HeartBeat) this.getFieldValueByName("heartbeat")));
                } catch (Throwable ex2) {
                    throwable = ex2;
                    throw ex2;
                } finally {
                    if (in != null) {
                        if (throwable != null) {
                            try {
                                in.close();
                            } catch (Throwable ex3) {
                                throwable.addSuppressed(ex3);
                            }
                        } else {
                            in.close();
                        }
                    }
                }
            } catch (Throwable throwable2) {
                // With the stack-trace system parameter on, the whole throwable goes to the import
                // log. Otherwise the raw message is shown only when the cause is a KDBizException,
                // and every other failure gets a generic localized parse-error text.
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    this.ctx.getLogger(url).log(0, throwable2);
                } else {
                    Throwable cause = throwable2.getCause();
                    String importErrMsg;
                    if (cause instanceof KDBizException) {
                        importErrMsg = throwable2.getMessage();
                    } else {
                        importErrMsg = ResManager.loadKDString("解析异常，请查日志分析", "BatchImportPlugin_1", "bos-import",
                                new Object[0]);
                    }
                    this.ctx.getLogger(url).log(0, importErrMsg);
                }
                // An empty bill with start and end index 0 is registered so that a failed URL
                // still has a bill recorded.
                this.ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
            } finally {
                // This runs after success and after failure alike, so each URL is marked as
                // resolved exactly once.
                this.ctx.setResolveComplete(url);
            }
        }

    }

    /**
     * Reads a possibly private field by name from this object or any superclass. A missing field
     * or an access error is logged and yields null. The cast to T is unchecked, so a wrong type
     * fails only where the caller uses the value.
     */
    private <T> T getFieldValueByName(String fieldName) {
        try {
            Field field = null;
            // getDeclaredField only sees fields declared on the exact class, so the loop climbs
            // the hierarchy until it finds the field or runs out of superclasses.
            for (Class<?> c = this.getClass(); c != null && field == null; c = c.getSuperclass()) {
                try {
                    field = c.getDeclaredField(fieldName);
                } catch (NoSuchFieldException ignore) {
                    // continue with the superclass
                }
            }
            if (field == null) {
                throw new NoSuchFieldException(fieldName);
            }
            // Needed because the field can be private or declared in the base plugin.
            ReflectionUtils.makeAccessible(field);
            return (T)field.get(this);
        }catch (NoSuchFieldException | IllegalAccessException e){
            logger_orgin.error(ThrowableHelper.toString(e));
            return null;
        }
    }

    /**
     * Groups the rows into entries, resolves and validates the base data (which collects the
     * failures found so far), then converts and saves the remaining entries, appending their
     * results to the same list.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

        Map<String, AdjustImpModel> num2AdjustModels = dealRowDatas(rowdatas);

        List<AdjustBillResult> billResults = readyDataForBatchSave(num2AdjustModels);
        return convert2AdjustModel(num2AdjustModels, billResults,logger);
    }

    /**
     * Saves the heads first, then recomputes each row's amounts and saves the rows, all inside one
     * required transaction. Any exception marks the transaction for rollback and is rethrown, so
     * heads and rows are stored together or not at all.
     */
    private void excuteSave(List<DynamicObject> adjusts, List<DynamicObject> adjustDatas,DynamicObject[] adjDataDys) {
        try (final TXHandle tx = TX.required()) {
             try {
                SaveServiceHelper.save(adjusts.toArray(new DynamicObject[0]));
                for (DynamicObject adjDataDy : adjustDatas) {
                    // One query per row fetches the account's debit/credit direction by the row's
                    // account id.
                    DynamicObject account = QueryServiceHelper.queryOne("bcm_accountmembertree", "drcrdirect,id", new QFilter("id", "=", adjDataDy.getLong("account")).toArray());
                    // When the account direction matches the borrow-plus/loan-minus index, the
                    // debit side counts as positive; otherwise the credit side does, and the
                    // branches below are mirror images of each other.
                    boolean isDc = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(account.getString("drcrdirect"));
                    BigDecimal newSummury = adjDataDy.getBigDecimal(SUM_MONEY);
                    BigDecimal rate = adjDataDy.getBigDecimal("rate");
                    BigDecimal credit = adjDataDy.getBigDecimal(CREDIT);
                    BigDecimal debit = adjDataDy.getBigDecimal(DEBIT);
                    if (isDc){
                        BigDecimal cvtbefore = adjDataDy.getBigDecimal("cvtbeforedebit");
                        // With no pre-conversion debit and a zero rate, the imported amounts are
                        // kept and only the sum is derived. Example: debit 0 and credit 50 give a
                        // sum of -50; debit 80 gives a sum of 80.
                        if ((BigDecimal.ZERO.compareTo(cvtbefore) == 0) && (BigDecimal.ZERO.compareTo(rate) == 0)){
                            newSummury = debit.compareTo(BigDecimal.ZERO) == 0 ? credit.negate() : debit;
                        } else if (BigDecimal.ZERO.compareTo(cvtbefore) == 0){
                            // With no pre-conversion debit but a non-zero rate, the pre-conversion
                            // credit drives the row. Example: cvtbeforecredit 100 and rate 6.5
                            // give credit 650.00, debit 0, a sum of -650.00 and a pre-conversion
                            // sum of -100.
                            cvtbefore = adjDataDy.getBigDecimal("cvtbeforecredit");
                            adjDataDy.set("cvtbeforesummoney",cvtbefore.negate());
                            credit = cvtbefore.multiply(rate).setScale(2,BigDecimal.ROUND_HALF_UP);
                            debit = BigDecimal.ZERO;
                            newSummury = credit.negate();
                        } else {
                            // A non-zero pre-conversion debit is converted at the rate, rounded
                            // half-up to two places. Example: 12.345 at rate 1 gives debit 12.35,
                            // credit 0 and a sum of 12.35.
                            adjDataDy.set("cvtbeforesummoney",cvtbefore);
                            credit = BigDecimal.ZERO;
                            debit = cvtbefore.multiply(rate).setScale(2,BigDecimal.ROUND_HALF_UP);
                            newSummury = debit;
                        }
                    } else {
                        // For credit-direction accounts the roles swap: the pre-conversion credit
                        // is read first, and a debit-sourced amount gives a negative sum.
                        BigDecimal cvtbefore = adjDataDy.getBigDecimal("cvtbeforecredit");
                        // With no pre-conversion credit and a zero rate, the sum is the credit, or
                        // the negated debit when the credit is zero. Example: debit 30 and credit
                        // 0 give a sum of -30.
                        if ((BigDecimal.ZERO.compareTo(cvtbefore) == 0) && (BigDecimal.ZERO.compareTo(rate) == 0)){
                            newSummury = credit.compareTo(BigDecimal.ZERO) == 0 ? debit.negate() : credit;
                        } else if (BigDecimal.ZERO.compareTo(cvtbefore) == 0){
                            // The pre-conversion debit is converted at the rate instead. Example:
                            // 40 at rate 2 gives debit 80.00, credit 0 and a sum of -80.00.
                            cvtbefore = adjDataDy.getBigDecimal("cvtbeforedebit");
                            adjDataDy.set("cvtbeforesummoney",cvtbefore.negate());
                            credit = BigDecimal.ZERO;
                            debit = cvtbefore.multiply(rate).setScale(2,BigDecimal.ROUND_HALF_UP);
                            newSummury = debit.negate();
                        } else {
                            // A non-zero pre-conversion credit is converted at the rate into the
                            // credit, and the sum equals that credit.
                            adjDataDy.set("cvtbeforesummoney",cvtbefore);
                            debit = BigDecimal.ZERO;
                            credit = cvtbefore.multiply(rate).setScale(2,BigDecimal.ROUND_HALF_UP);
                            newSummury = credit;
                        }
                    }
                    // Writes the recomputed values back onto the row, so the batch save below
                    // stores them instead of the imported raw amounts.
                    adjDataDy.set(CREDIT,credit);
                    adjDataDy.set(DEBIT,debit);
                    adjDataDy.set(SUM_MONEY,newSummury);
                }
                SaveServiceHelper.save(adjustDatas.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                // Rollback is marked before rethrowing so the heads saved above are discarded too.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Strict variant: a missing field makes the entry fail with a message that names the field.
     */
    private ImpBaseDataModel getImpBaseDataModel(String field) {
        return getImpBaseDataModel(field,true);
    }

    /**
     * Looks the field up in the current adjustImpModel's head base data. With isCheck false a
     * missing entry returns null instead of throwing.
     */
    private ImpBaseDataModel getImpBaseDataModel(String field,boolean isCheck) {
        ImpBaseDataModel baseDataModel = adjustImpModel.getBasedatas().get(field);
        if (baseDataModel == null && isCheck){
            throw new KDBizException(String.format(ResManager.loadKDString("%s字段为空。",
                    "AdjustCommonImportPlugin_0", "fi-bcm-formplugin", new Object[0]),field));
        }
        return baseDataModel;
    }

    private Map<Long, Integer> getMemberPermByDimNum(String dimNum) {
        // Computed lazily on first use and then reused for every later dimension lookup.
        if (isModelPerm == null) {
            isModelPerm = MemberPermHelper.getLimitedModelListByUser().contains(sctx.getModel());
        }
        // Returns the shared empty map when the model is in the limited list; otherwise it asks
        // the adjustment service for the permission map of the given dimension.
        return isModelPerm ? EMPTY_PERM : AdjustmentServiceHelper.getMemberPermByDimNum(sctx.getModel(), dimNum);
    }

    /**
     * Builds one head and its rows per grouped entry. An entry is saved only if its head and every
     * one of its rows succeed; failures are recorded per entry, with the failed row numbers joined
     * into one message. After the loop, entries whose key already exists in the database are
     * removed, the survivors are saved, and the ApiResult is marked unsuccessful if any result,
     * including earlier validation failures, failed.
     */
    private ApiResult convert2AdjustModel(Map<String, AdjustImpModel> num2AdjustModels,
                                          List<AdjustBillResult> results,ImportLogger logger) {
        List<DynamicObject> adjusts = new ArrayList<>(16);
        List<DynamicObject> adjustDatas = new ArrayList<>(16);
        AdjustBillResult result ;
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, AdjustImpModel> adjustModelEntry : num2AdjustModels.entrySet()) {
            result = new AdjustBillResult();
            try {
                // Must be assigned before any getImpBaseDataModel call in this pass, because that
                // lookup reads the field.
                adjustImpModel = adjustModelEntry.getValue();
                result.setNumber(adjustImpModel.getNumber());
                result.setSucess(true);
                result.setIndex(adjustModelEntry.getValue().getDindex());
                result.setData(adjustImpModel.getData());
                // Scenario, year and period are required; a missing one throws a KDBizException
                // that the outer catch turns into an entry-level message.
                result.setScene(getImpBaseDataModel(SCENARIO).getId());
                result.setYear(getImpBaseDataModel(YEAR).getId());
                result.setPeriod(getImpBaseDataModel(PERIOD).getId());
                AdjustModel adjust = new AdjustModel();
                // Keeps an id already present on the new model and otherwise generates a global
                // id; the rows use this id as their parent reference.
                Long adjustid = adjust.getId() != 0 ? adjust.getId() : GlobalIdUtil.genGlobalLongId();
                adjust.setId(adjustid);
                adjust.setModelId(sctx.getModel());
                Map<String, Object> singleFields = adjustModelEntry.getValue().getSingleFields();
                // A missing link-create type falls back to the manual-create status.
                adjust.setLinkCreateType(singleFields.getOrDefault("linkcreatetype",
                        AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus()).toString());
                adjust.setScenarioId(getImpBaseDataModel(SCENARIO).getId());
                adjust.setYearId(getImpBaseDataModel(YEAR).getId());
                adjust.setPeriodId(getImpBaseDataModel(PERIOD).getId());
                // The entity is optional; when it is absent, the merge id is derived from the
                // first data row further down.
                ImpBaseDataModel entityModel = getImpBaseDataModel(ENTITY,false);
                if (entityModel != null)
                    adjust.setMergeId(entityModel.getId());

                // A belongorg whose number was given but could not be resolved to a dimension
                // fails the entry before any rows are built.
                ImpBaseDataModel belongOrgModel = adjustModelEntry.getValue().getBasedatas().get("belongorg");
                if (belongOrgModel != null) {
                    checkBaseData(result, belongOrgModel);
                    adjust.setBelongOrg(belongOrgModel.getId());
                }

                // A failed head is recorded here, and continue skips the shared results.add at the
                // bottom, so no result is added twice.
                if (!result.isSucess()) {
                    results.add(result);
                    continue;
                }

                // The business type defaults to "1"; the enum found for it gives the process
                // number, which is later used for the process dimension and for filling the OLAP
                // organization on rows.
                adjust.setBussnesstype(singleFields.getOrDefault("bussnesstype", "1").toString());
                BusinessTypeEnum bussEnum = BusinessTypeEnum.searchByName(adjust.getBussnesstype());
                adjust.setProcess(bussEnum.getProcessNumber());

                adjust.setNumber((String) adjustModelEntry.getValue().getSingleFields().get(NUMBER));
                adjust.setName((String) adjustModelEntry.getValue().getSingleFields().get("name"));

                adjust.setCreateTime(TimeServiceHelper.now());
                adjust.setCreatorId(Long.parseLong(RequestContext.getOrCreate().getUserId()));
                adjust.setStatus("0");
                // Balance type defaults to 1 and journal type to 0. A non-numeric value throws
                // NumberFormatException, which the outer catch reports with the generic message
                // and logs.
                adjust.setBalancetype(Integer.parseInt(singleFields.getOrDefault("balancetype", "1").toString()));
                adjust.setJournaltype(Integer.parseInt(singleFields.getOrDefault("journaltype", "0").toString()));
                adjust.setSpreadJson("");
                adjust.setModifierId(Long.parseLong(RequestContext.getOrCreate().getUserId()));
                adjust.setModifyTime(TimeServiceHelper.now());
                adjust.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
                adjust.setIsContinuous("");
                adjust.setInputMode(DEBIT);
                adjust.setUpdatecycle(singleFields.getOrDefault("updatecycle", "0").toString());
                ImpBaseDataModel baseDataModel = adjustModelEntry.getValue().getBasedatas().get("cvtbeforecurrency");
                // Without a pre-conversion currency column, the id is stored as 0.
                adjust.setCvtBeforeCurrencyId(baseDataModel == null ? 0L : baseDataModel.getId());
                adjust.setEntrySource("0");

                Object multiplecurrency = adjustModelEntry.getValue().getSingleFields().get("multiplecurrency");
                adjust.setMultiplecurrency(getMultiplecurrencyValue(multiplecurrency));
                // The common dimensions come from the head; the spread dimensions come from the
                // data rows' base data. Both are filled into the model before the dynamic object
                // is generated.
                List<Map<String, Object>> commons = getCommonMap(adjust, adjustModelEntry);
                List<Map<String, Object>> spreads = getSpreadMap(adjust, adjustModelEntry);

                AdjustModelUtil.handleCommomEntryFilltoAdjustModel(adjust, commons);
                AdjustModelUtil.handleSpreadEntryFilltoAdjustModel(adjust, spreads);
                // The fields below are set on the generated object itself, after genDynamicObject
                // has run.
                DynamicObject t = adjust.genDynamicObject();
                ImpBaseDataModel catalog = adjustModelEntry.getValue().getBasedatas().get("templatecatalog");
                t.set(TEMPLATE_CATALOG, catalog == null ? 0L : catalog.getId());
                t.set("iscontinuous", adjustModelEntry.getValue().getSingleFields().get("iscontinuous"));
                t.set("extend", adjust.get("extend"));
                t.set("sourcetype", ElimRptAdjSourceTypeEnum.IMPORT.getValue());

                List<AdjustBillResult> dataResultList = new ArrayList<>(16);
                List<DynamicObject> singleAdjustDatas = new ArrayList<>(16);
                DynamicObject adjustData;
                // A merge id of 0, or -1 from an unresolved entity, means the merge unit has to be
                // derived from the rows.
                Long mergeId = entityModel == null? 0L : entityModel.getId();
                for (AdjustDataImpModel adjustDataImpModel : adjustModelEntry.getValue().getAdjustDataImpModels()) {
                    AdjustBillResult dataResult = new AdjustBillResult();
                    // A row that already carries an "error" single field is marked failed without
                    // being built, and the whole entry fails with it.
                    if (adjustDataImpModel.getSingleFields().containsKey("error")) {
                        dataResult.setSucess(false);
                        dataResult.setMessage(adjustDataImpModel.getSingleFields().get("error") + "");
                        result.setSucess(false);
                    } else {
                        dataResult.setSucess(true);
                        try{
                             // A null return means a link row; it is not saved, and its row result
                             // stays successful.
                             adjustData = getAdjustDataDy(adjust, adjustDataImpModel, adjustModelEntry.getValue());
                             if (adjustData != null){
                                 // Only the first saved row with no merge id known derives it;
                                 // once set, mergeId is non-zero and later rows reuse it. Example:
                                 // a row entity with long number A!B!C yields entitys[1] = B, and
                                 // B's id becomes the merge id and the head entity.
                                 if (mergeId == 0 || mergeId == -1){
                                     long entityId = adjustData.getLong(ENTITY);
                                     String[] entitys = MemberReader.findEntityMemberById(sctx.getModelNumber(), entityId).getLongNumber().split("!");
                                     if (entitys.length < 2) {
                                         throw new KDBizException(ResManager.loadKDString("组织长编码数据不可解析。",
                                                 "AdjustCommonImportPlugin_6", "fi-bcm-formplugin", new Object[0]));
                                     }
                                     // A long number with fewer than two segments cannot yield a
                                     // merge unit and fails the row.
                                     mergeId = MemberReader.findEntityMemberByNum(sctx.getModelNumber(), entitys[1]).getId();
                                     t.set("entity",mergeId);
                                 }
                                 adjustData.set("merge", mergeId);

                                 // Fills the row's OLAP organization from the model number, the
                                 // process number and the row's own dimensions.
                                 AdjustOperationHelper.fillAdjustDataOfOlapOrg(sctx.getModelNumber(), bussEnum.getProcessNumber(),adjustData);
                                 dataResult.setId(adjustData.getLong("id"));
                                 singleAdjustDatas.add(adjustData);
                             }
                        } catch (Throwable e) {
                            dataResult.setSucess(false);
                            dataResult.setMessage(AdjustmentServiceHelper.toString_Adj(e));
                            result.setSucess(false);
                        }
                    }
                    dataResult.setIndex(adjustDataImpModel.index);
                    dataResult.setData(adjustModelEntry.getValue().getData());
                    dataResultList.add(dataResult);
                }

                // Only a fully successful entry contributes rows and a head. resetSeq renumbers
                // the rows by group sequence, and the head's belongorg is overwritten with its
                // entity value.
                if (result.isSucess()) {
                    AdjustConvertUtil.resetSeq(singleAdjustDatas, Boolean.TRUE, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
                    adjustDatas.addAll(singleAdjustDatas);
                    t.set("belongorg", t.get("entity"));
                    adjusts.add(t);
                } else {
                    // Builds one message with a localized "row N failed, reason" fragment for each
                    // failed row; the builder is cleared afterwards so the next entry starts
                    // empty.
                    dataResultList.stream().filter(dataResult1 -> !dataResult1.isSucess()).forEach(dataResult1 -> sb.append(ResManager.loadKDString("第", "AdjustCommonImportPlugin_1", "fi-bcm-formplugin", new Object[0]))
                            .append(dataResult1.getIndex()).append(ResManager.loadKDString("行导入失败：失败原因：", "AdjustCommonImportPlugin_2", "fi-bcm-formplugin", new Object[0])).append(dataResult1.getMessage()));
                    result.setMessage(sb.toString());
                    result.setSucess(false);
                    sb.setLength(0);
                }
            } catch (Throwable e) {
                // Business exceptions are shown to the user with the entry number; any other
                // throwable gets a generic text and is written to the server log.
                if (e instanceof KDBizException) {
                    result.setMessage(String.format(ResManager.loadKDString("分录数据%s存在异常：",
                            "AdjustCommonImportPlugin_15", "fi-bcm-formplugin", new Object[0]),
                            adjustModelEntry.getKey()) + "\n" + AdjustmentServiceHelper.toString_Adj(e));
                } else {
                    result.setMessage(String.format(ResManager.loadKDString("出现异常，详情请看后台日志：%s",
                            "AdjustCommonImportPlugin_16", "fi-bcm-formplugin", new Object[0]),
                            adjustModelEntry.getKey()));
                    logger_orgin.error(e);
                }
                result.setSucess(false);
            }
            results.add(result);
        }

        // Removes entries that already exist with the same number, scenario, year and period,
        // together with their rows, before anything is saved.
        DynamicObject[] adjDataDys = dealNewOrOveride(adjusts,adjustDatas,results);

        excuteSave(adjusts,adjustDatas,adjDataDys);

        ApiResult apiResult = new ApiResult();
        List<Map<String, Object>> billResults = new ArrayList<>(10);
        // Only failures change the success flag; each result's map becomes one item of the
        // returned data.
        for (BillResult item : results) {
            if (!item.isSucess())
                apiResult.setSuccess(false);
            billResults.add(item.toMap());
        }

        apiResult.setData(billResults);
        return apiResult;
    }

    /**
     * A non-empty number with no resolved dimension means the member was not found, and the
     * message names the entity and the number.
     */
    private void checkBaseData(AdjustBillResult result, ImpBaseDataModel entityModel) {
        if (StringUtils.isNotEmpty((String) entityModel.get(NUMBER)) && entityModel.get(DIMENSION) == null) {
            result.setMessage(String.format(ResManager.loadKDString("%s不存在",
                    "AdjustCommonImportPlugin_3", "fi-bcm-formplugin", new Object[0]), entityModel.getDataEntityNumber()+ ":"+entityModel.get(NUMBER)));
            result.setSucess(false);
        }
    }

    /**
     * A missing multi-currency value is stored as "0".
     */
    private String getMultiplecurrencyValue(Object multiplecurrency) {
        return multiplecurrency == null ? "0" : multiplecurrency.toString();
    }

    /**
     * Loads the existing adjustments in this model that have any of the imported numbers. If none
     * exist, the lists are left as they are and an empty array is returned. Otherwise the matching
     * heads are dropped, their rows are dropped with them, and the remaining rows are returned as
     * an array.
     */
    private DynamicObject[] dealNewOrOveride(List<DynamicObject> adjusts,List<DynamicObject> adjustDatas,List<AdjustBillResult> results) {
        Set<Object> adjnumbers = DynamicObjectCollectionUtil.getFieldSet(adjusts, NUMBER);
        QFBuilder qfBuilder = new QFBuilder(MODEL +".id", "=", sctx.getModel());
        qfBuilder.add(NUMBER, "in", adjnumbers);
        DynamicObject[] adjustDys = BusinessDataServiceHelper.load("bcm_rptadjust", "id,number,status,scenario,year,period", qfBuilder.toArray());
        if (adjustDys.length == 0)
            return new DynamicObject[0];
        // After this call, adjusts holds only the heads that are not yet stored.
        reduceStatus(adjusts, results, adjustDys);
        // Rows are kept only if their parent head survived, so no orphan rows are saved.
        Set<Long> keptIds = adjusts.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        adjustDatas.removeIf(e -> !keptIds.contains(e.getLong(ADJUST)));
        return adjustDatas.toArray(new DynamicObject[0]);
    }

    /**
     * Compares the key number_scenario_year_period of the stored and the imported entries.
     * Example: stored "ADJ1_11_22_33" matches an imported ADJ1 with scenario 11, year 22 and
     * period 33; that result is marked failed, and the bare number "ADJ1" is added so that the
     * final removeIf by number drops the head. A stored ADJ1 in a different period gives no match
     * and no removal.
     */
    private void reduceStatus(List<DynamicObject> adjusts, List<AdjustBillResult> results, DynamicObject[] adjustDys) {
        Set<String> existNumbers = Arrays.stream(adjustDys).map(adjustDy -> adjustDy.getString(NUMBER)//分录编码
                .concat("_").concat(DynUtils.getBaseId(adjustDy, SCENARIO).toString())//情景
                .concat("_").concat(DynUtils.getBaseId(adjustDy, YEAR).toString())//财年
                .concat("_").concat(DynUtils.getBaseId(adjustDy, PERIOD).toString()))//会计期间成员
                .collect(Collectors.toSet());
        // Only results that are still successful are compared, so entries that failed earlier keep
        // their original message.
        results.stream().filter(e -> e.isSucess()).forEach(e -> {
            if (existNumbers.contains(e.getNumber()
                    .concat("_").concat(e.getScene().toString())
                    .concat("_").concat(e.getYear().toString())
                    .concat("_").concat(e.getPeriod().toString()))) {
                e.setSucess(false);
                e.setMessage(ResManager.loadKDString("该分录已经存在不可导入。",
                        "AdjustCommonImportPlugin_4", "fi-bcm-formplugin", new Object[0]));
                //保证该分录不可影响到其他数据
                existNumbers.add(e.getNumber());
            }
        });
        //将数据库存在调整编码剔除
        adjusts.removeIf(e -> existNumbers.contains(e.getString(NUMBER)));
    }

    /**
     * Maps a dimension's mapped field name to its import column key wherever the column is not
     * simply fieldmapped plus "_imp".
     */
    private static final Map<String, String> masScheduleMapping = new HashMap<>();
    /**
     * Base-data keys treated as dimension members when the common and spread dimension lists are
     * built; any key not in this list is ignored there.
     */
    public static List<String> dimKeys;
    private static final String DEFAULT_DIM = "";

    static {
        // The entity dimension is read from org_imp, the internal company from icorg_imp and the
        // process from process_imp1.
        masScheduleMapping.put(ENTITY,"org_imp");
        masScheduleMapping.put("internalcompany","icorg_imp");
        masScheduleMapping.put("process","process_imp1");

        dimKeys = Lists.newArrayList(SCENARIO, "year", PERIOD, AUDIT_TRAIL, "cvtbeforecurrency", PROCESS_IMP, "org_imp","account_imp", DATA_SORT+"_imp", AUDIT_TRAIL+"_imp","changetype_imp",
                "mycompany_imp", "multigaap_imp","icorg_imp",DATA_SORT+"_imp", "dim1_imp", "dim2_imp",
                "dim3_imp", "dim4_imp", "dim5_imp", "dim6_imp");
    }

    /**
     * Builds one new adjustment-data row for a data row of the import. Each scheme dimension is
     * filled from the head, the business type or the row, and a dimension left empty or unresolved
     * fails the row with its name. Amounts are copied raw and recomputed in excuteSave.
     */
    private DynamicObject getAdjustDataDy(AdjustModel adjust, AdjustDataImpModel adjustDataImpModel, AdjustImpModel adjustImpModel) {

        // Link rows, marked by islink "1", produce no object.
        if ("1".equals(adjustDataImpModel.getSingleFields().getOrDefault("islink","0"))){
            return null;
        }

        // Each row gets a fresh global id, and adjust links it to its head.
        DynamicObject adjustData = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        adjustData.set("id",GlobalIdUtil.genGlobalLongId());
        adjustData.set(ADJUST, adjust.getId());
        adjustData.set("dseq",adjustDataImpModel.getSingleFields().get("dseq_imp"));
        adjustData.set(GROUP_NUM, adjustDataImpModel.getSingleFields().get(GROUP_NUM));
        adjustData.set("description", adjustDataImpModel.getSingleFields().get("sumary_imp"));
        adjustData.set("entrysource", 7);
        adjustData.set(MODEL,adjust.getModelId());

        // Year, period and scenario always come from the head, so a row cannot differ from its
        // head in these.
        sctx.getDimensions().forEach(dim -> {
            switch (dim.getFieldmapped()) {
                case YEAR:
                    adjustData.set(YEAR, adjust.get(YEAR));
                    break;
                case PERIOD:
                    adjustData.set(PERIOD, adjust.get(PERIOD));
                    break;
                case SCENARIO:
                    adjustData.set(SCENARIO, adjust.get(SCENARIO));
                    break;
                // The process member is looked up by the business type's process number, not read
                // from the row.
                case "process":
                    adjustData.set(dim.getFieldmapped(), MemberReader.findProcessMemberByNum(sctx.getModelNumber(), adjust.getProcess()).getId());
                    break;
                // The data sort is read from the head's datasort_imp column, so every row of an
                // entry shares it; a missing or zero id fails the row.
                case DATA_SORT:
                    if (adjustImpModel.getBasedatas().get(DATA_SORT + "_imp") != null && adjustImpModel.getBasedatas().get(DATA_SORT + "_imp").getId() != 0) {
                        adjustData.set(DATA_SORT, adjustImpModel.getBasedatas().get(DATA_SORT + "_imp").getId());
                    } else
                        throw new KDBizException(ResManager.loadKDString("导入数据%s维度未填写或不存在，请检查。",
                                "AdjustCommonImportPlugin_9", "fi-bcm-formplugin", new Object[]{dim.getName()}));
                    break;
                default:
                    // Other dimensions use the mapped column key when masScheduleMapping has one
                    // and fieldmapped plus "_imp" otherwise. Example: dim1 is read from dim1_imp,
                    // and entity from org_imp.
                    ImpBaseDataModel value = adjustDataImpModel.getBasedatas().get(masScheduleMapping.getOrDefault(dim.getFieldmapped(), dim.getFieldmapped() + "_imp"));
                    if (value != null && value.getId() != 0) {
                        adjustData.set(dim.getFieldmapped(), value.getId());
                    } else
                        throw new KDBizException(ResManager.loadKDString("导入数据%s维度未填写或不存在，请检查。",
                                "AdjustCommonImportPlugin_9", "fi-bcm-formplugin", new Object[]{dim.getName()}));
                    break;
            }
        });

        // The DEJE and DADJ processes need a non-leaf entity; a leaf entity fails the row.
        if ("DEJE".equals(adjust.getProcess()) || "DADJ".equals(adjust.getProcess())){
            IDNumberTreeNode memNode = MemberReader.findEntityMemberById(adjust.getModelId(),adjustData.getLong(ENTITY));
            if (memNode.isLeaf()){
                throw new KDBizException(ResManager.loadKDString("明细成员不允许导入DADJ和DEJE等抵销类业务类型的分录。",
                        "AdjustCommonImportPlugin_23", "fi-bcm-formplugin", new Object[0]));
            }
        }

        // Currency flag, rate and amounts are copied as imported; excuteSave later derives debit,
        // credit and the sums from them.
        adjustData.set("isdefaultcurrency", adjustDataImpModel.getSingleFields().get("isdefaultcurrency"));
        adjustData.set("rate", adjustDataImpModel.getSingleFields().get("rate_imp"));
        adjustData.set("cvtbeforedebit", adjustDataImpModel.getSingleFields().get("cvtbeforedebit"));
        adjustData.set("cvtbeforecredit", adjustDataImpModel.getSingleFields().get("cvtbeforecredit"));
        adjustData.set(DEBIT, adjustDataImpModel.getSingleFields().get("debit_imp"));
        adjustData.set(CREDIT, adjustDataImpModel.getSingleFields().get("credit_imp"));
        adjustData.set(SUM_MONEY, adjustDataImpModel.getSingleFields().get(SUM_MONEY));
        adjustData.set("cvtbeforesummoney", adjustDataImpModel.getSingleFields().get("cvtbeforesummoney"));
        adjustData.set("entryrowtype",adjustDataImpModel.getSingleFields().get("entryrowtype"));
        return adjustData;
    }

    /**
     * Returns the mapped field name of the dimension found under key plus "_imp" when the
     * predicate accepts that key and a dimension was resolved for it; otherwise it returns the key
     * unchanged.
     */
    private String getUserDefinedMappedKey(AdjustDataImpModel adjustDataImpModel,Predicate<String> isNull,String key) {
        String t = key + "_imp";
        if (isNull.test(t) && adjustDataImpModel.getBasedatas().containsKey(t)
                && adjustDataImpModel.getBasedatas().get(t).containsKey(DIMENSION)) {
            return ((DynamicObject) adjustDataImpModel.getBasedatas().get(t).get(DIMENSION)).getString("fieldmapped");
        }
        return key;
    }

    /**
     * Builds one map per head dimension, with entity, seq, dimension and viewmemb_Id, and then
     * adds a currency entry. Example: business process RAdj uses the currency member DC; every
     * other process uses EC.
     */
    private List<Map<String, Object>> getCommonMap(AdjustModel adjust, Map.Entry<String, AdjustImpModel> adjustModelEntry) {
        List<Map<String, Object>> commons = new ArrayList<>(16);
        for (Map.Entry<String, ImpBaseDataModel> baseDataEntry : adjustModelEntry.getValue().getBasedatas().entrySet()) {
            // The pre-conversion currency is left out because the currency member is added
            // separately below.
            if (dimKeys.contains(baseDataEntry.getKey()) && !"cvtbeforecurrency".equals(baseDataEntry.getKey())){
                Map<String, Object> map = new HashMap<>();
                map.put(ENTITY, baseDataEntry.getValue().getDataEntityNumber());
                Object dimension = baseDataEntry.getValue().get(DIMENSION);
                // Members that did not resolve to a dimension are skipped rather than reported
                // here.
                if (dimension == null)
                    continue;
                map.put("seq", ((DynamicObject) dimension).getString("dseq"));
                map.put(DIMENSION, dimension);
                // For the process column the member id comes from the business type's process
                // number instead of the imported value.
                if (PROCESS_IMP.equals(baseDataEntry.getKey())){
                    map.put(VIEW_MEMB_ID,""+MemberReader.findProcessMemberByNum(sctx.getModelNumber(),adjust.getProcess()).getId());
                } else
                    map.put(VIEW_MEMB_ID, "" + baseDataEntry.getValue().getId());
                commons.add(map);
            }
        }

        String currencyNum = "RAdj".equals(adjust.getProcess()) ? "DC" : "EC";
        IDNumberTreeNode currencyMemberByNum = MemberReader.findCurrencyMemberByNum(sctx.getModelNumber(), currencyNum);
        // If the currency member is not found, the list simply has no currency entry.
        if (currencyMemberByNum != IDNumberTreeNode.NotFoundTreeNode){
            Map<String, Object> map = new HashMap<>();
            map.put(ENTITY, "bcm_currencymembertree");
            DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(currencyMemberByNum.getDimId(), "bcm_dimension");
            map.put("seq", dimension.getString("dseq"));
            map.put(DIMENSION, dimension);
            map.put(VIEW_MEMB_ID, "" + currencyMemberByNum.getId());
            commons.add(map);
        }
        return commons;
    }

    /**
     * Collects the dimension maps of the first data row only: the return inside the loop ends the
     * method after that row. The maps are sorted by the numeric value of their seq, and an entry
     * without rows yields an empty list.
     */
    private List<Map<String, Object>> getSpreadMap(AdjustModel model,Map.Entry<String, AdjustImpModel> adjustModelEntry) {
        List<Map<String, Object>> spreads = new ArrayList<>(16);
        for (AdjustDataImpModel adjustDataImpModel : adjustModelEntry.getValue().getAdjustDataImpModels()) {
            for (Map.Entry<String, ImpBaseDataModel> baseDataEntry : adjustDataImpModel.getBasedatas().entrySet()) {
                if (dimKeys.contains(baseDataEntry.getKey())) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(ENTITY, baseDataEntry.getValue().getDataEntityNumber());
                    Object dimension = baseDataEntry.getValue().get(DIMENSION);
                    if (dimension == null)
                        continue;
                    map.put("seq", ((DynamicObject) dimension).getString("dseq"));
                    map.put(DIMENSION, dimension);
                    map.put(VIEW_MEMB_ID, "" + baseDataEntry.getValue().getId());
                    spreads.add(map);
                }
            }
            // seq is parsed as an Integer, so a non-numeric dseq throws here.
            Collections.sort(spreads, Comparator.comparing(spread -> Integer.valueOf(spread.get("seq").toString())));
            return spreads;
        }
        return spreads;
    }

    /**
     * 以实体，维度为维度准备成员编码
     * 返回 table<实体，维度，成员编码集合>
     *
     * @param num2AdjustModels
     */
    private Table<String, String, Set<String>> readyBaseInfos(Map<String, AdjustImpModel> num2AdjustModels) {
        //一级key 对应实体,二级key 对应成员存放编码
        Table<String, String, Set<String>> entity2Numbers = HashBasedTable.create();
        // Collects every number used in the batch into a table keyed by member entity and column
        // key, so readyDataForBatchSave can resolve each entity with one query. Head and row base
        // data feed the same table.
        Consumer<Map.Entry<String, ImpBaseDataModel>> consumer = e -> {
            String dimStr = e.getKey();
            ImpBaseDataModel value = e.getValue();

            // All organization columns share one column key. Example: entity "A" and org_imp "B"
            // both end up in the cell (bcm_entitymembertree, bcm_entitymembertree) = {A, B}.
            if (value.getDataEntityNumber().equals("bcm_entitymembertree"))
                dimStr = "bcm_entitymembertree";
            Set<String> vals = entity2Numbers.get(value.getDataEntityNumber(), dimStr);
            if (vals == null) {
                vals = new HashSet<>(16);
                entity2Numbers.put(value.getDataEntityNumber(), dimStr, vals);
            }

            vals.add(value.getNumber());
        };


        // Keys that getEntity does not know are stored under bcm_model with their own column key.
        for (Map.Entry<String, AdjustImpModel> adjustModelEntry : num2AdjustModels.entrySet()) {
            for (Map.Entry<String, ImpBaseDataModel> impBaseModelEntry : adjustModelEntry.getValue().getBasedatas().entrySet()) {
                consumer.accept(impBaseModelEntry);
            }

            for (AdjustDataImpModel adjustDataImpModel : adjustModelEntry.getValue().getAdjustDataImpModels()) {
                for (Map.Entry<String, ImpBaseDataModel> impBaseModelEntry : adjustDataImpModel.getBasedatas().entrySet()) {
                    consumer.accept(impBaseModelEntry);
                }
            }
        }

        return entity2Numbers;
    }

    /**
     * Resolves all numbers collected by readyBaseInfos into ids and dimensions, validates every
     * entry, and removes the failed entries from the map. It returns the failed results, to which
     * convert2AdjustModel adds its own.
     */
    private List<AdjustBillResult> readyDataForBatchSave(Map<String, AdjustImpModel> num2AdjustModels) {
        // 一级key 对应实体,二级key 对应成员存放编码
        Table<String, String, Set<String>> entity2Numbers = readyBaseInfos(num2AdjustModels);

        // The whole batch must use at most one model, year, period and scenario number; year,
        // period and the model context are then resolved from those single values.
        if (entity2Numbers.get("bcm_model", MODEL).size() > 1 || entity2Numbers.get("bcm_fymembertree", YEAR).size() > 1 || entity2Numbers.get("bcm_periodmembertree", PERIOD).size() > 1 || entity2Numbers.get("bcm_scenemembertree", SCENARIO).size() > 1) {
            throw new KDBizException(ResManager.loadKDString("分录导入只支持在同一体系的情景，财年和期间下。",
                    "AdjustCommonImportPlugin_17", "fi-bcm-formplugin", new Object[0]));
        }
        // One builder is reused for every query below; each branch clears it before adding its own
        // filters.
        QFBuilder qfBuilder = new QFBuilder();
        // The model is looked up by its shown number, and only while no scheme context exists yet.
        entity2Numbers.get("bcm_model", MODEL).stream().forEach(modelNum -> {
            if (sctx == null) {
                qfBuilder.add(SHOW_NUMBER, "=", modelNum);
                DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id,number,shownumber", qfBuilder.toArray());
                if (model == null) {
                    throw new KDBizException(ResManager.loadKDString("体系编码不存在。",
                            "AdjustCommonImportPlugin_18", "fi-bcm-formplugin", new Object[0]));
                }
                sctx = new SchemeContext(model.getLong("id"));
            }
        });

        //财年，期间
        long year = MemberReader.findFyMemberByNum(sctx.getModelNumber(), entity2Numbers.get("bcm_fymembertree", YEAR).iterator().next()).getId();
        // Year and period ids feed the versioned organization filter below; -1 from either lookup
        // disables that filter.
        long period = MemberReader.findPeriodMemberByNum(sctx.getModelNumber(), entity2Numbers.get("bcm_periodmembertree", PERIOD).iterator().next()).getId();

        // Collects the resolved ids and dimensions per entity, column and number for
        // initAdjustModel; the validator collects the per-member errors.
        ImportPreDataModel importPreDataModel = new ImportPreDataModel(sctx.getModel());
        AdjustImportValidator importValidator = new AdjustImportValidator(sctx);


        entity2Numbers.cellSet().stream().forEach(cell -> {
            // The model cell is stored with the scheme's model id and no dimension.
            if (cell.getRowKey().equals("bcm_model")) {
                importPreDataModel.put(cell.getRowKey(), cell.getColumnKey(), cell.getValue().iterator().next(), sctx.getModel(), null);
            } else if (cell.getRowKey().equals("bcm_templatecatalog") && !CollectionUtils.isEmpty(cell.getValue())) {
                // Template catalogs are loaded by number, restricted to the adjustment catalog
                // type; when the ROOT number was imported, ROOT is matched by number regardless of
                // that type.
                qfBuilder.clear();
                qfBuilder.add(MODEL, "=", sctx.getModel());
                QFilter qf = new QFilter(NUMBER, "in", cell.getValue());
                qf.and("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType());

                if (cell.getValue().contains(TemplateCatalogEnum.ROOT.getNumber()))
                    qfBuilder.and(new QFBuilder(NUMBER, "=", TemplateCatalogEnum.ROOT.getNumber()).or(qf));
                else
                    qfBuilder.add(qf);
                DynamicObject[] doc = BusinessDataServiceHelper.load(cell.getRowKey(), "id,number", qfBuilder.toArray());
                for (DynamicObject object : doc) {
                    importPreDataModel.put(cell.getRowKey(), cell.getColumnKey(), object.getString(NUMBER), object.getLong("id"), null);
                }
            }else if ("bcm_entitymembertree".equals(cell.getRowKey())) {
                // Organizations are loaded by number within the model and stored under their long
                // number, because one number can appear under several parents.
                qfBuilder.clear();
                qfBuilder.add(MODEL, "=", sctx.getModel());
                qfBuilder.add(NUMBER, "in", cell.getValue());
                DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number,longnumber,dimension,currency", qfBuilder.toArray());
                List<DynamicObject> docList = Lists.newArrayList(docs);

                // Organizations are filtered to the structure version of the imported year and
                // period, but only when both were resolved.
                if (year != -1 && period != -1) {
                    EntityVersioningUtil.filterVersionOrgTree(docList, sctx.getModel(), year, period);
                }

                for (DynamicObject dy : docList) {
                    importPreDataModel.putOrg(dy.getString("longnumber"), dy.getLong("id"),dy.getLong(DIMENSION+".id"));
                    if (importPreDataModel.getOrgCurrency(dy.getString(NUMBER)) == null){
                        // Default currencies are cached per thread under the model number plus the
                        // currency id, so organizations sharing a currency load it once.
                        DynamicObject cy = (DynamicObject) ThreadCache.get("currency_" + sctx.getModelNumber()+dy.get("currency.id"),
                                () -> ReportServiceHelper.loadCurrencyMemberByDBCurrency(dy.get("currency.id"),sctx.getModel(),"id,number,dimension"));
                        // An organization without a matching currency member is reported as an
                        // error, and no currency is stored for it.
                        if (cy == null){
                            importValidator.addErrorMsg(cell.getRowKey(),dy.getLong("id"),String.format(ResManager.loadKDString("组织%s默认币不存在",
                                    "AdjustCommonImportPlugin_19", "fi-bcm-formplugin", new Object[0]),dy.getString(NUMBER)));
                            continue;
                        }
                        importPreDataModel.addOrgCurrency(dy.getString(NUMBER),cy);
                        importPreDataModel.put("bcm_currencymembertree","bcm_currencymembertree",cy.getString(NUMBER),cy.getLong("id"),cy.getLong(DIMENSION));
                    }
                }
            } else {
                // User-defined columns take the dimension from the column key prefix matched
                // against mapped field names (example: dim1_imp gives dim1); every other entity
                // gets its dimension number from the enum.
                String dimNum = "";
                if ("bcm_userdefinedmembertree".equals(cell.getRowKey())){
                    String dimStr = cell.getColumnKey().split("_")[0];
                    Optional<Dimension> first = sctx.getDimensions().stream().filter(e -> e.getFieldmapped().equals(dimStr)).findFirst();
                    if (first.isPresent()){
                        dimNum = first.get().getNumber();
                    }
                } else
                    dimNum = DimEntityNumEnum.getNumberByEntieyNum(cell.getRowKey());



                // When no dimension number can be found, the cell is skipped and its numbers stay
                // unresolved.
                if (!StringUtils.isEmpty(dimNum)) {
                     String finalDimNum = dimNum;
                     (cell.getValue().stream()
                                .map(e -> MemberReader.findMemberByNumber(sctx.getModelNumber(), finalDimNum, e))
                                .filter(e -> IDNumberTreeNode.NotFoundTreeNode != e)
                                .collect(Collectors.toList())
                        ).stream().forEach(e -> {
                            importPreDataModel.put(cell.getRowKey(), cell.getColumnKey(), e.getNumber(), e.getId(), e.getDimId());
                            // Members that are found are stored even when they fail a check, so an
                            // entry fails with a specific message instead of a "not found"
                            // message: non-leaf members and shared-storage members are both
                            // rejected.
                            if (!e.isLeaf()){
                                importValidator.addErrorMsg(cell.getRowKey(),e.getId(),String.format(ResManager.loadKDString("的%s值为非明细节点，不可用。",
                                        "AdjustCommonImportPlugin_20", "fi-bcm-formplugin", new Object[0]),e.getNumber()));
                            } else if (e.getStorageType() == StorageTypeEnum.SHARE){
                                importValidator.addErrorMsg(cell.getRowKey(),e.getId(),String.format(ResManager.loadKDString("的%s值是共享维度，不可用。",
                                        "AdjustCommonImportPlugin_21", "fi-bcm-formplugin", new Object[0]),e.getNumber()));
                            }
                        });
                }
            }
        });

        // Validation errors are gathered per entry here; only after that are the failed entries
        // removed from the map.
        initAdjustModel(importPreDataModel, importValidator, num2AdjustModels);

        importValidator.removeFailAdjust(num2AdjustModels);

        return importValidator.getFailBillResults();
    }

    /**
     * Writes the resolved id and dimension onto every base-data model of every entry, then
     * validates head and rows. The validator is bound to one entry at a time, so start and end
     * must enclose that entry's checks.
     */
    public void initAdjustModel(ImportPreDataModel importPreDataModel, AdjustImportValidator importValidator, Map<String, AdjustImpModel> num2AdjustModels) {
        for (AdjustImpModel adjustImpModel : num2AdjustModels.values()) {
            // Head-level single fields are validated before any base data.
            importValidator.start(adjustImpModel);
            importValidator.validatorSingleHead();
            for (Map.Entry<String, ImpBaseDataModel> impBaseModelEntry : adjustImpModel.getBasedatas().entrySet()) {
                ImpBaseDataModel value = impBaseModelEntry.getValue();
                // Head organizations are resolved with no merge context, so any organization whose
                // long number ends with that number can match.
                boolean isOrg = value.getDataEntityNumber().equals("bcm_entitymembertree");
                Pair<Long, DynamicObject> id2Dim = null;
                if (isOrg) {
                    id2Dim = getOrgIdFromEntityNumber2Ids(null, value.getNumber(), importPreDataModel);
                } else {
                    id2Dim = importPreDataModel.get(value.getDataEntityNumber(), impBaseModelEntry.getKey(), value.getNumber());
                }
                //id赋值
                value.setId(id2Dim.p1);
                //设置维度信息
                value.put(DIMENSION, id2Dim.p2);

                // Head organizations also carry their default currency and its dimension for the
                // validator.
                if (isOrg) {
                    DynamicObject cyDy = importPreDataModel.getOrgCurrency(value.getNumber());
                    if (cyDy != null){
                        value.put("org.currency", cyDy);
                        value.put("org.currency.dimension",importPreDataModel.get("bcm_currencymembertree","bcm_currencymembertree",cyDy.getString(NUMBER)).p2);
                    }
                }
                importValidator.validatorBaseDataToHead(impBaseModelEntry.getKey(),value);
            }
            // Row base data goes through the same resolution, and its checks are recorded against
            // the row.
            for (AdjustDataImpModel adjustDataImpModel : adjustImpModel.getAdjustDataImpModels()) {
                for (Map.Entry<String, ImpBaseDataModel> impBaseModelEntry : adjustDataImpModel.getBasedatas().entrySet()) {
                    ImpBaseDataModel value = impBaseModelEntry.getValue();
                    boolean isOrg = value.getDataEntityNumber().equals("bcm_entitymembertree");

                    Pair<Long, DynamicObject> id2Dim = null;
                    if (isOrg) {
                        // For row organizations the merge context is the OLAP org column when the
                        // validator reports merge mode, and otherwise the head's merge number.
                        String olapOrg = null;
                        /*  当模板选择了合并单元且列含olaporg，则从olaporg获取外部组织，其他情况一律从模板页头获取合并单元
                         *  合并包含父子关系，组织存在可能是父也可能是子
                         * */
                        if (importValidator.isMerge())
                            olapOrg = (String) adjustDataImpModel.getSingleFields().get(OLAPORG);
                        // Falls back to the head entity when the OLAP org column is empty or not
                        // used.
                        if (olapOrg == null)
                            olapOrg = adjustImpModel.getMergeOrgNumber();
                        id2Dim = getOrgIdFromEntityNumber2Ids(olapOrg, value.getNumber(), importPreDataModel);

                    } else {
                        id2Dim = importPreDataModel.get(value.getDataEntityNumber(), impBaseModelEntry.getKey(), value.getNumber());
                    }

                    //id赋值
                    value.setId(id2Dim.p1);
                    //设置维度信息
                    value.put(DIMENSION, id2Dim.p2);
                    importValidator.validatorBaseDataToBody(adjustDataImpModel,impBaseModelEntry.getKey(),value);
                }
            }
            // Closes the validation of this entry; the next entry starts a fresh one.
            importValidator.end();
        }
    }

    /**
     * Finds the organization with the given number in the preloaded long-number map, narrowed by
     * the merge context; the first match in the map's iteration order wins, and no match returns
     * the shared empty pair.
     */
    private Pair<Long, DynamicObject> getOrgIdFromEntityNumber2Ids(String mergeOrgNumber, String orgnumber, ImportPreDataModel importPreDataModel) {
        // A merge number containing "_" is treated as an OLAP org: the part before "_" is the
        // merge number, and the full value must equal the parent's direct-child value for the long
        // number.
        boolean containsOlapOrg = (mergeOrgNumber != null && mergeOrgNumber.contains("_"));
        String olapOrg = containsOlapOrg ? mergeOrgNumber : null;
        mergeOrgNumber = containsOlapOrg ? mergeOrgNumber.split("_")[0] : mergeOrgNumber;
        // Keys are long numbers joined with "!", as stored by putOrg.
        Map<String, Pair<Long, DynamicObject>> entityMap = importPreDataModel.rowNumberAndId("bcm_entitymembertree", "bcm_entitymembertree");
        for (Map.Entry<String, Pair<Long, DynamicObject>> entityMaps : entityMap.entrySet()) {
            // The suffix test needs at least one parent. Example: "R!M!C" matches number C, while
            // a root long number without "!" never matches.
            if (entityMaps.getKey().endsWith("!" + orgnumber)) {
                if (olapOrg == null) {
                    // Without an OLAP org, the match must be the merge unit itself, have no merge
                    // context, or lie below it. Example: "R!M!C" with merge M contains "!M!", so
                    // it matches.
                    if (orgnumber.equals(mergeOrgNumber) || mergeOrgNumber == null || entityMaps.getKey().contains("!" + mergeOrgNumber + "!")) {
                        return entityMaps.getValue();
                    }
                } else if (olapOrg.equals(AdjustCheckServiceHelper.getParentDirectChild(mergeOrgNumber, entityMaps.getKey())))
                    return entityMaps.getValue();
            }
        }
        return ImportPreDataModel.EMPTY_BASEDATA;
    }


    /**
     * Formats a localized message for a column value that does not exist in an entry.
     */
    public static class InitModelResult {
        String adjustNumber;
        String colKey;
        String colValue;

        /**
         * dataEntityNumber is accepted but not stored.
         */
        public InitModelResult(String adjustNumber, String colKey, String colValue, String dataEntityNumber) {
            this.adjustNumber = adjustNumber;
            this.colKey = colKey;
            this.colValue = colValue;
        }

        @Override
        public String toString() {
            return String.format(ResManager.loadKDString("分录%1$s的%2$s列%3$s值不存在",
                    "AdjustCommonImportPlugin_5", "fi-bcm-formplugin", new Object[0]), adjustNumber, colKey, colValue);
        }
    }

    /**
     * Turns the flat bills into one model per adjustment number. Head JSON objects become base
     * data, the entryentity array becomes data rows, and scalar values become single fields. Bills
     * with the same number are merged: their rows are appended to the first bill's model and their
     * head fields are dropped. Example: two ADJ1 bills with 2 and 3 rows give one model with 5
     * rows and the first bill's head.
     */
    private Map<String, AdjustImpModel> dealRowDatas(List<ImportBillData> rowdatas) {

        List<ImportBillData> newRowdatas = new ArrayList<>(16);
        // Treats null and text that is empty after toString as empty.
        Predicate<Object> isEmpty = s -> s == null || StringUtils.isEmpty(s.toString());
        Map<String, AdjustImpModel> num2AdjustModels = new HashMap<>(16);
        // Position of the bill in the input, stored as dindex and reported on the entry's result.
        int dataIndex = 0;
        for (ImportBillData billdata : rowdatas) {
            int index = 0;

            AdjustImpModel adjustImpModel = new AdjustImpModel();
            adjustImpModel.setData(billdata.getData());
            adjustImpModel.setDindex(dataIndex++);
            adjustImpModel.setStartIndex(billdata.getStartIndex());
            adjustImpModel.setEndIndex(billdata.getEndIndex());

            //设置单值信息
            for (Map.Entry<String, Object> entry : billdata.getData().entrySet()) {
                // Base data with neither a number nor a shown number is skipped; when both are
                // present the number wins.
                if (entry.getValue() instanceof JSONObject) {
                    JSONObject baseData = ((JSONObject) entry.getValue());

                    if (isEmpty.test(baseData.get(NUMBER)) && isEmpty.test(baseData.get(SHOW_NUMBER)))
                        continue;
                    ImpBaseDataModel baseDataModel = new ImpBaseDataModel();
                    baseDataModel.setNumber(!isEmpty.test(baseData.get(NUMBER)) ? baseData.getString(NUMBER) : baseData.getString(SHOW_NUMBER));
                    baseDataModel.setDataEntityNumber(getEntity(entry.getKey()));
                    adjustImpModel.putBaseDatas(entry.getKey(), baseDataModel);

                    // The merge organization number is taken from the number field only, even when
                    // the base data was built from the shown number.
                    if (ENTITY.equalsIgnoreCase(entry.getKey()))
                        adjustImpModel.setMergeOrgNumber(baseData.getString(NUMBER));
                } else if ("entryentity".equals(entry.getKey())) {
                    // Each array element becomes one data row. Its index is the bill's start index
                    // plus its position, so messages point at the row.
                    JSONArray arr = (JSONArray) entry.getValue();
                    for (Object entryData : arr) {
                        AdjustDataImpModel adjustDataImpModel = new AdjustDataImpModel();
                        newRowdatas.add(billdata);
                        adjustDataImpModel.setIndex(billdata.getStartIndex() + index);
                        index++;
                        for (Map.Entry<String, Object> dataObj : ((JSONObject) entryData).entrySet()) {
                            if (dataObj.getValue() instanceof JSONObject) {
                                JSONObject baseData = ((JSONObject) dataObj.getValue());
                                // Row base data needs a number; a shown number alone is ignored.
                                if (isEmpty.test(baseData.get(NUMBER)))
                                    continue;
                                ImpBaseDataModel baseDataModel = new ImpBaseDataModel();
                                baseDataModel.setNumber(baseData.getString(NUMBER));
                                baseDataModel.setDataEntityNumber(getEntity(dataObj.getKey()));
                                adjustDataImpModel.putBaseDatas(dataObj.getKey(), baseDataModel);

                            } else {
                                // The summary is multilingual, so only its zh_CN text is kept, and
                                // a null summary becomes an empty string.
                                if (!"sumary_imp".equals(dataObj.getKey())) {
                                    adjustDataImpModel.putSingeFields(dataObj.getKey(), dataObj.getValue());
                                    continue;
                                }
                                if (dataObj.getValue() != null)
                                    adjustDataImpModel.putSingeFields(dataObj.getKey(), ((Map)dataObj.getValue()).get("zh_CN"));
                                else
                                    adjustDataImpModel.putSingeFields(dataObj.getKey(), "");
                            }
                        }

                        adjustImpModel.addAdjustDataImpModel(adjustDataImpModel);
                    }
                } else {
                    // Null head values are not stored, so getOrDefault defaults in
                    // convert2AdjustModel apply to them; name and summary keep only their zh_CN
                    // text.
                    if (entry.getValue() != null){
                        if ("sumary_imp".equals(entry.getKey()) || "name".equals(entry.getKey())){
                            adjustImpModel.putSingeFields(entry.getKey(), ((Map)entry.getValue()).get("zh_CN"));
                        } else
                            adjustImpModel.putSingeFields(entry.getKey(), entry.getValue());
                    }
                }
            }

            // Merges by the number single field; bills without a number share the null key of the
            // HashMap.
            if (num2AdjustModels.get(adjustImpModel.getNumber()) != null){
                num2AdjustModels.get(adjustImpModel.getNumber()).addAdjustDataImpModel(adjustImpModel.getAdjustDataImpModels());
            }else
                num2AdjustModels.put(adjustImpModel.getNumber(),adjustImpModel);
        }

        return num2AdjustModels;
    }

    /**
     * Maps an import column key to the member entity its numbers are looked up in; any unknown
     * key, including the model column, maps to bcm_model.
     */
    private String getEntity(String key) {
        switch (key){
            case "scenario":
                return "bcm_scenemembertree";
            case "year":
                return "bcm_fymembertree";
            case "period":
                return "bcm_periodmembertree";
            case "audittrail":
            case "audittrail_imp":
            case "audittrail_imp1":
                return "bcm_audittrialmembertree";
            case PROCESS_IMP:
                return "bcm_processmembertree";
            case "cvtbeforecurrency":
            case "currency_imp":
                return "bcm_currencymembertree";
            case ENTITY:
            case "belongorg":
            case "org_imp":
                return "bcm_entitymembertree";
                case "account_imp":
                return "bcm_accountmembertree";
            case "changetype_imp":
                return "bcm_changetypemembertree";
            case "mycompany_imp":
                return "bcm_mycompanymembertree";
            case "icorg_imp":
                return "bcm_icmembertree";
            case "dim1_imp":
            case "dim2_imp":
            case "dim3_imp":
            case "dim4_imp":
            case "dim5_imp":
            case "dim6_imp":
                return "bcm_userdefinedmembertree";
            case "multigaap_imp":
                return "bcm_rulemembertree";
            case TEMPLATE_CATALOG:
                return "bcm_templatecatalog";
            case DATA_SORT+"_imp":
                return "bcm_datasortmembertree";
            default:
                // Unknown keys fall into bcm_model, which is also where readyBaseInfos and
                // readyDataForBatchSave expect the model number.
                return "bcm_model";
        }
    }

    /**
     * Result of one entry that also carries its scenario, year and period ids, so reduceStatus can
     * compare it with stored entries of the same number.
     */
    public static class AdjustBillResult extends BillResult {
        private Long scene;
        private Long year;
        private Long period;

        public AdjustBillResult() {
        }

        public Long getScene() {
            return scene;
        }

        public void setScene(Long scene) {
            this.scene = scene;
        }

        public Long getYear() {
            return year;
        }

        public void setYear(Long year) {
            this.year = year;
        }

        public Long getPeriod() {
            return period;
        }

        public void setPeriod(Long period) {
            this.period = period;
        }

    }

    /**
     * One adjustment under import: head base data and single fields come from the base model, plus
     * its data rows, the raw bill data, its position in the input and the merge organization
     * number.
     */
    public static class AdjustImpModel extends AbstractImpModel {
        /**
         * Rows from every bill with the same number end up in this list.
         */
        private List<AdjustDataImpModel> adjustDataImpModels = new ArrayList<>(16);
        /**
         * The raw parsed bill, copied into each row result of this entry.
         */
        private Map<String, Object> data;
        private int startIndex = 0;
        private int endIndex = 0;
        /**
         * Position of the bill in the input, used as the entry result's index.
         */
        private int dindex = 0;
        /**
         * Entity number from the head, used as the merge context when row organizations are
         * resolved.
         */
        private String mergeOrgNumber;
        public AdjustImpModel() {
        }

        public int getStartIndex() {
            return startIndex;
        }

        public void setAdjustDataImpModels(List<AdjustDataImpModel> adjustDataImpModels) {
            this.adjustDataImpModels = adjustDataImpModels;
        }

        public String getMergeOrgNumber() {
            return mergeOrgNumber;
        }

        public void setMergeOrgNumber(String mergeOrgNumber) {
            this.mergeOrgNumber = mergeOrgNumber;
        }

        public Map<String, Object> getData() {
            return data;
        }

        public void setData(Map<String, Object> data) {
            this.data = data;
        }

        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public void setEndIndex(int endIndex) {
            this.endIndex = endIndex;
        }

        public void addAdjustDataImpModel(AdjustDataImpModel adjustDataImpModel) {
            this.adjustDataImpModels.add(adjustDataImpModel);
        }

        public void addAdjustDataImpModel(List<AdjustDataImpModel> adjustDataImpModelList) {
            this.adjustDataImpModels.addAll(adjustDataImpModelList);
        }

        public List<AdjustDataImpModel> getAdjustDataImpModels() {
            return adjustDataImpModels;
        }

        /**
         * The adjustment number is read from the "number" single field; the model has no separate
         * number field.
         */
        public String getNumber() {
            return (String) this.singleFields.get(NUMBER);
        }

        public int getDindex() {
            return dindex;
        }

        public void setDindex(int dindex) {
            this.dindex = dindex;
        }
    }

    /**
     * One data row under import, with its own base data and single fields.
     */
    public static class AdjustDataImpModel extends AbstractImpModel {

        /**
         * Row index derived from the bill's start index, used in per-row messages.
         */
        private int index = 0;

        public AdjustDataImpModel() {
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

    }
}
