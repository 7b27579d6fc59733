/*
 * Runs adjustment-entry operations on a background thread and tracks their progress in a
 * bcm_adjustprogressentity record. excuteInThread saves that record first, then runs an
 * OperationRunable in the adjust-operation pool. When the run ends it works out the final status
 * and error count from count and successcount, saves the record, clears its cache entry and may
 * write an application log. While the work runs, progress figures go to an app cache keyed by
 * record id: updateAdjLogCache writes them, getAdjLogFromCache lays them over the stored record
 * for the detail form, and releaseAdjLogCache drops them. The iterator, groupAdjustList and
 * groupList methods load adjustments and their data rows in batches of defaultLimit ids.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.CslSchemeAdjustShareHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustShareCheckValidator;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * description: 调整分录执行线程
 *
 */
public class AdjustOperationThreadHelper {

    /**
     * The params map must hold model, scenario, year and period as Long values, because they are
     * cast and unboxed before anything else runs. The progress record is saved on the calling
     * thread, so it exists before the background task starts; its count comes from op.getCount()
     * at this moment.
     */
    public static void excuteInThread(AdjustOperTypeEnum adjustOperTypeEnum, Map<String, Object> params,
            OperationRunable op) {
        long model = (Long) params.get("model");
        long scene = (Long) params.get("scenario");
        long year = (Long) params.get("year");
        long period = (Long) params.get("period");
        DynamicObject record = createAdjustOperRecord(adjustOperTypeEnum, model, scene, year, period, op.getCount());
        ThreadPoolService.runInAdjustOperThread(() -> {
            try {
                // AdjRecordLog is bound to the same record object that the finally block later
                // saves, so counts it writes during op.run are what the final status is based on.
                AdjRecordLog log = new AdjRecordLog();
                log.loadRecord(record);
                log.startLog();
                op.run(params, log);
                log.endLog();
            } catch (Throwable e) {
                // The exception text is added to any failedlog written before the failure.
                // successcount is reset to zero. count is refreshed from op.getCount() only when
                // that is positive, so a zero count keeps its earlier value.
                record.set("status", Integer.toString(AdjustOperationStatusEnum.ERRORSTATUS.getStatus()));
                record.set("failedlog", record.getString("failedlog") + AdjustmentServiceHelper.toString_Adj(e));
                record.set("successcount", 0);
                if (op.getCount() > 0) {
                    record.set("count", op.getCount());
                }
            } finally {
                // Status is decided here from the counts alone, so it also replaces what the catch
                // block set. Example: count 5 and successcount 3 gives an error status with
                // errorcount 2. Count 4 and successcount 6 clamps successcount to 4, marks success
                // and gives errorcount 0.
                if (record.getInt("count") <= record.getInt("successcount")) {
                    record.set("successcount", record.getInt("count"));
                    record.set("status", Integer.toString(AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus()));
                } else {
                    record.set("status", Integer.toString(AdjustOperationStatusEnum.ERRORSTATUS.getStatus()));
                }
                record.set("errorcount", record.getInt("count") - record.getInt("successcount"));
                record.set("endtime", TimeServiceHelper.now());
                SaveServiceHelper.update(record);
                // The cache entry is removed only after the final counts are saved, so later reads
                // through getAdjLogFromCache fall back to the stored record.
                AdjustOperationThreadHelper.releaseAdjLogCache(record.getLong("id"));
                // An operation log is written for every type that is neither flow-controlled nor a
                // delete, and for any type that has a non-empty failedlog.
                if (!adjustOperTypeEnum.isFlowControl() && adjustOperTypeEnum != AdjustOperTypeEnum.DELETEOPERATION
                        || StringUtils.isNotEmpty(record.getString("failedlog"))) {
                    ILogService logService = ServiceFactory.getService(ILogService.class);
                    AppLogInfo logInfo = OperationLogUtil.buildLogInfo(
                            adjustOperTypeEnum.getName(),
                            record.getString("failedlog"),
                            model,
                            "bcm_rptadjustentry_list");
                    logService.addLog(logInfo);
                }
            }
        });
    }

    /**
     * Builds the progress row with a new global id, the current user, status "1" and the begin
     * time. It saves the row at once, so the progress form can query it while the work is still
     * queued.
     */
    public static DynamicObject createAdjustOperRecord(
            AdjustOperTypeEnum oper,
            long model, long scenario, long year, long period,
            int count) {
        long id = GlobalIdUtil.genGlobalLongId();
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_adjustprogressentity");
        record.set("id", id);
        record.set("count", count);
        record.set("userid", RequestContext.get().getUserId());
        record.set("operationtype", oper.getValue());
        record.set("model", model);
        record.set("status", "1");
        record.set("begintime", TimeServiceHelper.now());
        record.set("scenario", scenario);
        record.set("year", year);
        record.set("period", period);
        SaveServiceHelper.save(new DynamicObject[]{
                record
        });
        return record;
    }

    public static void openAdjustOperLog(IFormView view, AdjustOperTypeEnum continueoperation,
            Map<String, Object> f7Map, CloseCallBack closedcallback) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjust_process");
        param.setCaption(ResManager.loadKDString("调整抵销分录操作进度",
                "AdjustOperationThreadHelper_0", "fi-bcm-business", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The progress form reads the model under KEY_MODEL_ID, while the other filters keep their
        // f7Map key names.
        param.setCustomParam("KEY_MODEL_ID", f7Map.get("model"));
        param.setCustomParam("scenario", f7Map.get("scenario"));
        param.setCustomParam("year", f7Map.get("year"));
        param.setCustomParam("period", f7Map.get("period"));
        param.setCustomParam("operationtype", continueoperation.getValue());
        param.setCloseCallBack(closedcallback);
        view.showForm(param);
    }

    /**
     * paramMap receives every f7Map entry before the check, so the caller's map is changed even
     * when the exception is thrown. The count is the number of keys in commonSettingOrgs, and the
     * check keeps it at one or more.
     */
    public static void shareAdjustOperation(Map<String, Object> f7Map, boolean iscover,
            Multimap<Long, Long> commonSettingOrgs,
            Map<String, Object> paramMap) {
        paramMap.putAll(f7Map);
        if (commonSettingOrgs.keySet().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("不存在可共享的分录。",
                    "AdjustOperationThreadHelper_1", "fi-bcm-business", new Object[0]));
        }

        excuteInThread(AdjustOperTypeEnum.SHAREOPERATION, f7Map, new OperationRunable() {
            @Override
            public int getCount() {
                // This reads the live key set, so after the removeIf in run it returns the reduced
                // size. That reduced size is what the catch block uses.
                return commonSettingOrgs.keySet().size();
            }

            @Override
            public void run(Map<String, Object> f7Map, AdjRecordLog adjLog) {
                // ids is a key-set view of the Guava Multimap, so removing a key here also removes
                // all of its values from commonSettingOrgs, which the share helper reads later.
                Set<Long> ids = commonSettingOrgs.keySet();
                // 使用校验器进行校验
                OperationResult tempResult = AdjustmentServiceHelper.checkAdjustByValidator((Long) f7Map.get("model"),
                        new ArrayList<>(ids), e -> {
                            e.setValidateResult(new OperationResult());
                            e.setAdjLog(adjLog);
                            e.getCtx().addUserObject("selectorgid", paramMap.get("selectorgid"));
                            e.getCtx().addUserObject("commonSettingOrgs", commonSettingOrgs);
                            e.setOperationKey(AdjustOperTypeEnum.SHAREOPERATION.getOperation());
                            e.addValidator(new AdjustShareCheckValidator());
                            e.addValidator(new AdjustCheckDataNotNullValidator());
                            e.addValidator(new AdjustCheckDimMemValidator());
                            e.addValidator(new AdjustCheckPermValidator());
                        });
                // The first success count covers validation only. If no id passes, nothing is
                // shared and the finally block in excuteInThread marks the run as failed.
                adjLog.setSuccessConut(tempResult.getSuccessPkIds().size());
                if (tempResult.getSuccessPkIds().size() > 0) {
                    // Ids that failed validation are dropped from commonSettingOrgs, so
                    // createShareEntry sees only validated keys.
                    ids.removeIf(pk -> !tempResult.getSuccessPkIds().contains(pk));
                    CslSchemeAdjustShareHelper helper = new CslSchemeAdjustShareHelper(commonSettingOrgs, iscover, true,
                            paramMap, adjLog);
                    OperationResult operationResult = helper.createShareEntry(paramMap);
                    // Share errors are merged into the validation result, and their ids are taken
                    // off its success list.
                    if (operationResult.getAllErrorInfo() != null && operationResult.getAllErrorInfo().size() > 0) {
                        operationResult.getAllErrorInfo().stream().forEach(e -> {
                            tempResult.addErrorInfo(e);
                            tempResult.getSuccessPkIds().remove(e.getPkValue());
                        });
                    }
                    // The final success count comes from the share result. Example: 4 keys, 3
                    // validated and 2 shared gives successcount 2 and errorcount 2.
                    adjLog.setSuccessConut(operationResult.getSuccessPkIds().size());
                }
            }
        });
    }

    /**
     * This is the batch size that groupList uses when isBatch is true.
     */
    private static Integer defaultLimit = 3000;

    /**
     * 调整对象迭代器，默认加载主表和子表
     *
     * @param pkids    调整对象ID
     * @param isBatch  是否批量操作 注意，批量加载数据时一次加载3000条
     * @param consumer 引用处理对象
     */
    public static void iterator(List pkids, boolean isBatch, AdjConsumer consumer) {
        iterator(pkids, isBatch, true, null, null, consumer);
    }

    /**
     * 调整对象迭代器
     *
     * @param pkids              调整对象ID
     * @param isBatch            是否批量操作 注意，批量加载数据时一次加载3000条
     * @param isLoadData         是否加载子实体 true则加载主表和子表，false则只加载主表
     * @param adjustProperty     调整主表指定加载性能（为空则加载全部属性）
     * @param adjustDataProperty 调整子表指定加载性能（为空则加载全部属性）
     * @param consumer           引用处理对象
     */
    public static void iterator(List pkids, boolean isBatch, boolean isLoadData, Set<String> adjustProperty,
            Set<String> adjustDataProperty, AdjConsumer consumer) {
        // For each loaded adjustment, the consumer gets its data rows, or null when it has none.
        // The entry is then removed from the batch map, so that map shrinks as the loop goes on.
        groupAdjustList(pkids, isBatch, isLoadData, adjustProperty, adjustDataProperty,
                (adjustDys, adjustDatas) -> adjustDys.forEach(p -> {
                    consumer.accept(p, adjustDatas.get(p.getLong("id")));
                    adjustDatas.remove(p.getLong("id"));
                }));
    }

    /**
     * 调整对象分组迭代器
     *
     * @param pkids              调整对象ID
     * @param isBatch            是否批量操作 注意，批量加载数据时一次加载3000条
     * @param isLoadData         是否加载子实体 true则加载主表和子表，false则只加载主表
     * @param adjustProperty     调整主表指定加载性能（为空则加载全部属性）
     * @param adjustDataProperty 调整子表指定加载性能（为空则加载全部属性）
     */
    public static void groupAdjustList(List pkids, boolean isBatch, boolean isLoadData, Set<String> adjustProperty,
            Set<String> adjustDataProperty, AdjGroupByConsumer consumer) {
        // A null or empty field set means every field declared on the entity is used.
        if (adjustProperty == null || adjustProperty.isEmpty()) {
            adjustProperty = EntityMetadataCache.getDataEntityType("bcm_rptadjust").getAllFields().keySet();
        }
        if (adjustDataProperty == null || adjustDataProperty.isEmpty()) {
            adjustDataProperty = EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet();
        }
        String adjustStr = String.join(",", adjustProperty);
        String adjustDataStr = String.join(",", adjustDataProperty);
        // One database round trip per batch: each id group loads its headers and its data rows,
        // which are grouped by adjust.id.
        groupList(pkids, isBatch).forEach((index, idSet) -> {
            List<DynamicObject> adjustDys = new ArrayList<>(idSet.size());
            Map<Long, List<DynamicObject>> adjustDataDys;
            // Both branches fetch the data rows. When true, the headers are full entity objects
            // with all properties, and adjustProperty is not used; the data rows are loaded as
            // entity objects limited to adjustDataStr. When false, both sets are plain query rows
            // limited to the joined field lists.
            if (isLoadData) {
                Collections.addAll(adjustDys,
                        BusinessDataServiceHelper.load(idSet.toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust")));
                adjustDataDys = Arrays
                        .stream(BusinessDataServiceHelper.load("bcm_rptadjustdata", adjustDataStr, new QFilter("adjust", "in", idSet).toArray()))
                        .collect(Collectors.groupingBy(p -> p.getLong("adjust.id")));
            } else {
                adjustDys.addAll(QueryServiceHelper.query("bcm_rptadjust", adjustStr, new QFilter("id", "in", idSet).toArray()));
                adjustDataDys = QueryServiceHelper.query("bcm_rptadjustdata", adjustDataStr, new QFilter("adjust", "in", idSet).toArray())
                        .stream().collect(Collectors.groupingBy(p -> p.getLong("adjust.id")));
            }
            consumer.accept(adjustDys, adjustDataDys);
        });

    }

    /**
     * 使用分组的方式切分集合
     *
     * @param pkids   集合元素
     * @param isBatch 是否分组
     */
    public static Map<Integer, List> groupList(List pkids, boolean isBatch) {
        // Keys are start offsets and values are subList views that share pkids, so changing pkids
        // structurally before the batches are used would break them. The order of batches follows
        // HashMap iteration, not necessarily ascending offsets.
        Map map = new HashMap();
        if (isBatch) {
            int listSize = pkids.size();
            // toIndex is used as a slice length, not an end index. It only changes for the last
            // slice.
            int toIndex = defaultLimit;
            for (int i = 0; i < pkids.size(); i += defaultLimit) {
                if (i + defaultLimit > listSize) {    // 作用为toIndex最后没有3000条数据则剩余几条newList中就装几条
                    toIndex = listSize - i;
                }
                // Example: 7000 ids gives keys 0, 3000 and 6000. The last slice has 7000 - 6000 =
                // 1000 ids. An empty list gives an empty map, so the group consumer is never
                // called.
                List newList = pkids.subList(i, i + toIndex);
                map.put(i, newList);
            }
        } else {
            // Without batching, the whole list is one group under key 0, even when it is empty.
            map.put(0, pkids);
        }
        return map;
    }

    public static void showDetailLogForm(IFormView view, long logId) {
        // The record shown merges any cached progress, so the tip form shows live counts and the
        // failure log while the operation is still running.
        DynamicObject record = getAdjLogFromCache(logId);
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("执行信息", "AdjustOperationProgressPlugin_13",
                "fi-bcm-formplugin", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("operationtype", record.getString("operationtype"));
        param.setCustomParam("status", record.getString("status"));
        param.setCustomParam("log", record.getString("failedlog"));
        param.setFormId("bcm_adjustprogress_tip");
        view.showForm(param);
    }

    private static final String ADJLOGCACHESIGN = "BCM-AdjRecordLog-";

    /**
     * The three changing progress fields are serialized under the prefix plus the record id, so
     * the progress views can poll them without reading the database.
     */
    public static void updateAdjLogCache(DynamicObject record) {
        Map<String, Object> redis_Sign = new HashMap<>();
        redis_Sign.put("successcount", record.getInt("successcount"));
        redis_Sign.put("errorcount", record.getInt("errorcount"));
        redis_Sign.put("failedlog", record.getString("failedlog"));
        AppCacheServiceHelper.put(ADJLOGCACHESIGN + record.getString("id"),
                ObjectSerialUtil.toByteSerialized(redis_Sign));
    }

    public static DynamicObject getAdjLogFromCache(Long recordId) {
        // The cached value is read as a string and deserialized back into the map that
        // updateAdjLogCache stored.
        String cache = (String) AppCacheServiceHelper.get(ADJLOGCACHESIGN + recordId);
        DynamicObject log = BusinessDataServiceHelper.loadSingleFromCache(recordId, "bcm_adjustprogressentity");
        // When there is no cache entry, which is the case after releaseAdjLogCache, the record is
        // returned as loaded.
        if (StringUtils.isNotEmpty(cache)) {
            Map<String, Object> result = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(cache);
            log.set("successcount", result.get("successcount"));
            log.set("errorcount",result.get("errorcount"));
            log.set("failedlog",result.get("failedlog"));
        }
        return log;
    }

    public static void releaseAdjLogCache(Long recordId) {
        AppCacheServiceHelper.remove(ADJLOGCACHESIGN + recordId);
    }

    /**
     * Called once per id batch. adjustDatas maps each adjustment id to its data rows, and ids
     * without rows have no entry.
     */
    public interface AdjGroupByConsumer {
        /**
         * @param adjustDys  调整单据集合
         * @param adjustDatas 调整分录集合 Map<调整单ID, 调整分录DY>
         */
        void accept(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas);
    }

}
