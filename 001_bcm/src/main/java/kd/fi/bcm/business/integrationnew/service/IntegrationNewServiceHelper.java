/*
 * Runs one integration service for a model, org, scheme and currency and records its progress on
 * the scheme execution log held in the context's "log" parameter, writing collect-log rows for
 * success, debug output, unmapped members or failure. execute marks the log running, times and
 * runs the service found under "service", then decrements a per-key service counter under a
 * distributed lock so that only the last service of an org+scheme+currency key writes the final
 * log, after which business rules may run. The services of one key share the counters, insert
 * totals and failure maps kept in the context, all keyed by the concatenated org, scheme and
 * currency numbers, and mutexLog serialises every change to them. executeAsyn instead starts an
 * asynchronous copy of the balance tables and marks the log as waiting on it. setImportmode and
 * calculate also build the import-mode and duration texts shown in the log rows.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.alibaba.fastjson.JSON;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.integration.util.SyncServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.BizRuleUtil;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * All members are static, so every piece of run state lives in the context's custom parameters and
 * none in the class.
 */
public class IntegrationNewServiceHelper {
    /**
     * Shared watch logger; execute starts its watch before the run and logs the outcome with warn
     * or error.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(IntegrationNewServiceHelper.class);
    /**
     * Sentinel written into a key's servicenum counter once its error row exists; writeErrorLog
     * returns early when it finds this value, so a key gets one failure row.
     */
    private static final int ctrlErrorLogOnlyOne = 666;

    /**
     * Custom parameter key for the run's start time in milliseconds, set by doExecute right before
     * the service runs and read back by addSuccessLog and writeSuccessLog.
     */
    private static final String STARTTIME = "startTime";
    /**
     * Serves both as the custom parameter key for the end time in milliseconds and as the scheme
     * log field name that receives that time as a Date.
     */
    private static final String ENDTIME = "endtime";

    /**
     * Runs the before step, the service and the after step in that order. Any exception is caught
     * and, while the "log" parameter is still set, turned into an error log, so callers never see
     * it, and the method always returns null.
     */
    public static Object execute(IIntegrateContext context){
        //写Before实体
        log.startWatch();
        // Order matters: executeBefore marks the log running, doExecute records the start time
        // that the after step reads, and executeAfter clears "log" once the result row is written,
        // so a failure during the later rule calculation only reaches the watch logger and adds no
        // error row.
        try {
            executeBefore(context);
            doExecute(context);
            executeAfter(context);
            log.warn("--execute--");
        } catch (Exception e) {
            // Business exceptions carry a user-facing message, so only that is kept; any other
            // exception is kept with its full stack text.
            String errorStr = e instanceof KDBizException ? e.getMessage() : ThrowableHelper.toString(e);
            log.error("--execute--\n" + errorStr);
            if (context.getCustomParam("log") != null) {
                writeErrorLog(context, errorStr);
            }
        }
        return null;
    }

    /**
     * Starts an asynchronous copy of the account and assist balance tables for the mapped org and
     * period instead of running a service. The scheme log under "log" must be present; its
     * modifydate is stamped now, and updateExeRec later keeps that time for a log left in
     * ISCPROCESS state.
     */
    public static Object executeAsyn(IIntegrateContext ctx){
        Map<String, Object> syncParam = new HashMap<>();
        DynamicObject logDyn = (DynamicObject) ctx.getCustomParam("log");
        logDyn.set("modifydate", new Date());
        syncParam.put("schemes", getSyncScheme(ctx));
        // A null filter means a mapping was missing; getSyncFilter has already written the error
        // row and set ISCFAIL, so only the final save happens.
        Map<String, Object> syncFilter = getSyncFilter(ctx);
        if (syncFilter != null) {
            syncParam.put("filter", syncFilter);
            List<Map<String, Object>> exeObjects = SyncServiceHelper.copyToNewDsAsync(syncParam, logDyn);
            log.warn("--syncParam--:" + syncParam);
            // Only the first returned execution is examined; its success flag must equal
            // Boolean.TRUE, so a missing flag counts as failure.
            if (exeObjects != null && !exeObjects.isEmpty()) {
                Map<String, Object> copyReturnData = exeObjects.get(0);
                if (Boolean.TRUE.equals(copyReturnData.get("success"))) {
                    String exeNumber = copyReturnData.get("execution_number").toString();
                    //根据单据编号查找单据ID
                    DynamicObject exeObj = QueryServiceHelper.queryOne("isc_data_copy_execution", "id",
                            new QFilter[] { new QFilter("number", "=", exeNumber) });
                    // The copy execution is found by its number, and its id is stored in copyexe
                    // next to the ISCPROCESS status.
                    if (exeObj != null) {
                        logDyn.set("collectstatus", CollectStatusEnum.ISCPROCESS.getValue());
                        logDyn.set("copyexe", exeObj.getLong("id"));
                    } else {
                        // ISCFAIL is set before writeErrorLog, which may itself set FAIL on the
                        // same log object when it writes the error row; whichever status is set
                        // last is the one the final save stores.
                        logDyn.set("collectstatus", CollectStatusEnum.ISCFAIL.getValue());
                        writeErrorLog(ctx, String.format(ResManager.loadKDString("没有找到日志记录%s", "IntegrationNewServiceHelper_3", "fi-bcm-business", new Object[0]), exeNumber));
                    }
                } else {
                    logDyn.set("collectstatus", CollectStatusEnum.ISCFAIL.getValue());
                    writeErrorLog(ctx, copyReturnData.get("msg").toString());
                }
            } else {
                //写错误日志
                writeErrorLog(ctx, ResManager.loadKDString("同步接口返回值为空", "IntegrationNewServiceHelper_4", "fi-bcm-business", new Object[0]));
                logDyn.set("collectstatus", CollectStatusEnum.ISCFAIL.getValue());
            }
        }
        // The log is saved on every path, including when the filter was null.
        SaveServiceHelper.save(new DynamicObject[] { logDyn });
        return null;
    }

    /**
     * The context is not read; the same two balance tables are synced every time.
     */
    private static List<String> getSyncScheme(IIntegrateContext ctx) {
        List<String> schemes = new ArrayList<>();
        schemes.add("T_DS_ACCOUNTBALANCE");
        schemes.add("T_DS_ASSISTBALANCE");
        return schemes;
    }

    /**
     * Checks the mapped org, fiscal year and period in that order; the first missing one gets an
     * error row and ISCFAIL, and no filter is returned.
     */
    private static Map<String, Object> getSyncFilter(IIntegrateContext _ctx) {
        Pair<Long, String> mapPeriod = _ctx.getMapPeriod();
        Pair<Long, String> mapFy = _ctx.getMapFy();
        Pair<Long, String> mapOrg = _ctx.getMapOrg();
        DynamicObject logDyn = (DynamicObject) _ctx.getCustomParam("log");

        if (mapOrg == null) {
            writeErrorLog(_ctx, ResManager.loadKDString("组织未映射", "IntegrationNewServiceHelper_5", "fi-bcm-business", new Object[0]));
            logDyn.set("collectstatus", CollectStatusEnum.ISCFAIL.getValue());
            return null;
        }
        if (mapFy == null) {
            writeErrorLog(_ctx, ResManager.loadKDString("财年未映射", "IntegrationNewServiceHelper_6", "fi-bcm-business", new Object[0]));
            logDyn.set("collectstatus", CollectStatusEnum.ISCFAIL.getValue());
            return null;
        }
        if (mapPeriod == null) {
            writeErrorLog(_ctx, ResManager.loadKDString("期间未映射", "IntegrationNewServiceHelper_7", "fi-bcm-business", new Object[0]));
            logDyn.set("collectstatus", CollectStatusEnum.ISCFAIL.getValue());
            return null;
        }

        // The mapped org id must match a ds_orgunit row; its soid becomes the orgunit filter
        // value, and with no matching row getString is called on null and throws.
        DynamicObject queryOne = QueryServiceHelper.queryOne("ds_orgunit", "soid, number",
                QFilter.of("id = ?", new Object[] {mapOrg.p1}).toArray());
        Map<String, Object> filter = new HashMap<>();
        //会计年性期
        String  periodNum = mapFy.p2 + (mapPeriod.p2.length() == 1 ? "0" + mapPeriod.p2 : mapPeriod.p2);
        filter.put("period", periodNum);
        filter.put("orgunit", queryOne.getString("soid"));
        return filter;
    }

    private static void doExecute(IIntegrateContext context) {
        // The caller puts the service object in the context under "service"; without it the run
        // fails with the org and scheme numbers in the message, which execute turns into an error
        // row.
        AbstractIntegrateService servive = (AbstractIntegrateService) context.getCustomParam("service");
        if(servive == null){
            throw new RuntimeException(String.format(ResManager.loadKDString("没有找到服务: %s", "IntegrationNewServiceHelper_1", "fi-bcm-business", new Object[0]), context.getOrg().p2+ "--" + context.getSchema().p2));
        }
        // Stamped immediately before the service runs, so the spend written later covers the
        // service and the after step up to the success log.
        context.putCustomParam(STARTTIME, System.currentTimeMillis());
        servive.execute();
    }

    private static void executeAfter(IIntegrateContext ctx){
        // In debug mode the collected "msg" text becomes the log row and is then cleared so it
        // does not stay in the context.
        if(DebugServiceHelper.isDebugModel()){
            mutexLog(IntegrationNewServiceHelper::addDebugLog, ctx);
            ctx.putCustomParam("msg", null);
        }else {
            // Both loggers run under the key's lock because they decrement the shared servicenum
            // counter.
            mutexLog(IntegrationNewServiceHelper::addSuccessLog, ctx);
        }
        // Clearing "log" marks the result as written: if rule calculation below throws, execute
        // finds no log and adds no error row over a finished run.
        ctx.putCustomParam("log", null);
        //执行计算公式
        if(ConfigServiceHelper.getGlobalBoolParam("P002")){
            if(HWModelParamUtil.getIsExecuteRule(ctx.getModel().p1)){
                Pair<Long, String> scence = (Pair<Long, String>) ctx.getCustomParam("scene");
                BizRuleExecParam p = new BizRuleExecParam(ctx.getModel().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, ctx.getOrg().p1, ctx.getOrg().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, ctx.getFy().p1, ctx.getFy().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, ctx.getPeriod().p1, ctx.getPeriod().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, ctx.getCurrency().p1, ctx.getCurrency().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, scence.p1, scence.p2);
                Object noTemplate = ctx.getCustomParam("noTemplate");
                List<Long> ruleIds = new ArrayList<>();
                //没有模板要获取模型下的所有系统内计算公式
                if(null != noTemplate){
                    QFilter filter1 = new QFilter("model", "=", ctx.getModel().p1);
                    filter1.and("deletestatus", "=", false);
                    filter1.and("status", "=", "1");
                    ruleIds = BusinessDataServiceHelper.loadFromCache("bcm_bizruleentity", "id", new QFilter[]{filter1}, "executeseq")
                            .keySet().stream().map(e -> Long.parseLong(e.toString())).collect(Collectors.toList());
                    if (null != ruleIds && !ruleIds.isEmpty()) {
                        BizRuleExecStarter.execBizRule(ruleIds, p, true, false);
                    }
                }

            }
        }else {
            //集成调度，最后一个服务执行成功调用计算公式
            if(ctx.getCustomParam("isFromSchedule") != null && (boolean)ctx.getCustomParam("isFromSchedule")){
                if(isLastService(ctx)){
                    execBizRule(ctx);
                }
            }
        }

    }

    /**
     * Keyed by org, scheme and currency numbers. The map must hold that key, or unboxing throws.
     */
    private static boolean isLastService(IIntegrateContext ctx){
        Map<String, Integer> servicenums = (Map<String, Integer>) ctx.getCustomParam("servicenum");
        // The logger above has already decremented this counter, so zero means every service of
        // the key has passed its after step.
        int servicenum = servicenums.get(ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2);
        return servicenum == 0;
    }

    /**
     * Runs the rules that apply to the context period once per entry of the org2currency map,
     * after grouping the entries by their values.
     */
    private static void execBizRule(IIntegrateContext ctx){
        //计算公式
        List<Long> bizRuleIds = getBizRuleIds(ctx.getModel().p1, ctx.getPeriod().p1);
        Map<Long, Pair<Long, String>> currencys = (Map<Long, Pair<Long, String>>) ctx.getCustomParam("org2currency");
        // Each group key supplies the currency dimension and each entry's value the entity
        // dimension; year, period and scene are added by setCommonParams.
        Map<Pair<Long, String>, List<Map.Entry<Long, Pair<Long, String>>>> map = currencys.entrySet().stream().collect(Collectors.groupingBy(c -> c.getValue()));
        map.forEach((k,v) -> {
            for (Map.Entry<Long, Pair<Long, String>> entry : v) {
                BizRuleExecParam p = new BizRuleExecParam(ctx.getModel().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, k.p1, k.p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, entry.getValue().p1, entry.getValue().p2);
                setCommonParams(p, ctx);
                BizRuleExecStarter.execBizRule(bizRuleIds, p, false);
            }

        });
    }

    /**
     * Loads every bcm_isbizrule row of the model with all its fields and keeps the rule ids whose
     * scope admits the period; no rows give an empty list.
     */
    private static List<Long> getBizRuleIds(Long modelid, Long periodid) {
        List<Long> bizRuleIds = new ArrayList<>();
        DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_isbizrule",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_isbizrule").getAllFields().keySet()),
                new QFilter[] {new QFilter("model", "=", modelid)});
        for(DynamicObject d : doc){
            Long bizruleid = d.getLong("bizrule_id");
            //生效
            if (isEffective(modelid, bizruleid, periodid)) {
                bizRuleIds.add(bizruleid);
            }
        }
        return bizRuleIds;
    }

    /**
     * A rule with no period members in its scope applies to every period; otherwise the period
     * must be one of those members. Example: scope members 101 and 102 accept period 102 and
     * reject 103.
     */
    private static boolean isEffective(Long modelid, Long bizruleid, Long periodId) {
        // Only scope rows on the model's period dimension count; scopes on other dimensions play
        // no part here.
        long periodDimensionId = BizRuleUtil.getPeriodDimensionId(modelid);
        QFilter filter = new QFilter("bizrule", "=", bizruleid);
        filter.and("dimension", "=", periodDimensionId);
        DynamicObjectCollection scopeColl = QueryServiceHelper.query("bcm_bizrulescope", "member", new QFilter[] {filter});
        //当前期间不存在规则范围中
        if (scopeColl != null && !scopeColl.isEmpty()) {
            for (DynamicObject scope : scopeColl) {
                if (periodId == scope.getLong("member")) {
                    return true;
                }
            }
            return false;
        }
        return true;

    }
    /**
     * Adds year, period and scene; the scene pair comes from the "scene" custom parameter, which
     * must be set.
     */
    private static void setCommonParams(BizRuleExecParam p, IIntegrateContext ctx) {
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, ctx.getFy().p1, ctx.getFy().p2);
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, ctx.getPeriod().p1, ctx.getPeriod().p2);
        Pair<Long, String> scence = (Pair<Long, String>) ctx.getCustomParam("scene");
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, scence.p1, scence.p2);
    }

    /**
     * Success bookkeeping for one finished service, run under the key's lock. It decrements the
     * key's service counter and adds this service's insert count to the key total; when the
     * counter reaches zero it writes either an unmapped-member row or the final success log, and
     * while services remain it updates the failure tally instead.
     */
    private static DynamicObject addSuccessLog(IIntegrateContext ctx) {

        DynamicObject schemeLog = (DynamicObject) ctx.getCustomParam("log");
        int status = schemeLog.getInt("collectstatus");
        // Key shared with the other counters: org, scheme and currency numbers joined with no
        // separator.
        String serviceSchemeKey = ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2;

        Map<String, Integer> servicenums = (Map<String, Integer>) ctx.getCustomParam("servicenum");
        int servicenum = servicenums.get(serviceSchemeKey);
        //未失败时累计集成条数
        if (CollectStatusEnum.FAIL.getValue() != status && servicenum > 0) {
            int count = ctx.getCustomParam("InsertOlapCount") == null ? 0: (int) ctx.getCustomParam("InsertOlapCount");
            Map<String, Integer> insertCount = (Map<String, Integer>) ctx.getCustomParam("insertCount");
            Integer totalCount = insertCount.getOrDefault(serviceSchemeKey,0);
            insertCount.put(serviceSchemeKey, totalCount += count);
        }
        // Decrement and store happen under the lock, so concurrent services of the same key each
        // see the previous service's result.
        servicenum--;
        servicenums.put(serviceSchemeKey, servicenum);
        //存在未映射的成员
        if (ctx.getCustomParam("reportList") != null && servicenum == 0) {
            DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
            DynamicObject dyObj = new DynamicObject(logObj.getDynamicObjectType());
            dyObj.set("id", GlobalIdUtil.genGlobalLongId());
            dyObj.set("model", ctx.getModel().p1);
            dyObj.set("fy", ctx.getFy().p1);
            dyObj.set("period", ctx.getPeriod().p1);
            Pair<Long, String> currency = (Pair<Long, String>) ctx.getCustomParam("currency");
            dyObj.set("currency", currency.p1);
            dyObj.set("org", ctx.getOrg().p1);
            dyObj.set("scheme", ctx.getSchema().p1);
            dyObj.set("dimmembers", "");
            dyObj.set("datafrom", null);
            dyObj.set("error", String.format(ResManager.loadKDString("存在未映射成员：reportList:%s",
                    "IntegrationNewServiceHelper_8", "fi-bcm-business", new Object[0]), JSON.toJSONString(ctx.getCustomParam("reportList"))));
            dyObj.set("result", ResManager.loadKDString("空", "IntegrationNewServiceHelper_0", "fi-bcm-business", new Object[0]));
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collecttime", getCurrentDate());
            dyObj.set("executerec", schemeLog.getLong("id"));
            // clearconfig receives the full import-mode text, since -1 turns off the length limit.
            dyObj.set("importmode", ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1));
            dyObj.set("clearconfig", setImportmode(
                    ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1), (long) ctx.getModel().p1,
                    ctx.getSchema().p1, -1));
            dyObj.set("impmodedimmem", ISImportModeUtil.getImportModeDimMem(ctx.getSchema().p1));
            SaveServiceHelper.save(new DynamicObject[] {dyObj});
        }
        //更新日志
        if (ctx.getCustomParam("reportList") == null && CollectStatusEnum.FAIL.getValue() != status && servicenum == 0) {
            schemeLog.set("checkstatus", CheckStatusEnum.SUCCESS.getValue());
            schemeLog.set("collectstatus", CollectStatusEnum.SUCCESS.getValue());
            // modifydate receives the start time and endtime the end time, both as dates.
            // writeSuccessLog reads both back for the spend log line.
            schemeLog.set("modifydate", new Date((Long) ctx.getCustomParam(STARTTIME)));
            ctx.putCustomParam(ENDTIME, System.currentTimeMillis());
            schemeLog.set(ENDTIME, new Date((Long) ctx.getCustomParam(ENDTIME)));
            // The option asks the save not to refresh modifydate, so the start time set above is
            // kept.
            OperateOption op = OperateOption.create();
            op.setVariableValue("updateModifyDate", "false");
            SaveServiceHelper.save(new DynamicObject[] {schemeLog}, op);
            //写日志
            writeSuccessLog(ctx, schemeLog);

        }
        //记录子任务失败，子任务都失败了才写错误日志
        if(servicenum != 0) {
            Integer servicenumtotal = (Integer) ctx.getCustomParam("servicetotalnum");
            Map<String, Integer> servicefailnum = (Map<String, Integer>) ctx.getCustomParam("servicefailnum");
            String serviceSchemeKeyFail = serviceSchemeKey + "fail";
            Integer num = servicefailnum.get(serviceSchemeKeyFail);
            //去掉执行失败的
            if(servicenumtotal - num <= 1){
                Map<String, String> servicefailMsg = (Map<String, String>) ctx.getCustomParam("servicefailMsg");
                String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";
                // InsertOlapCount is zeroed so writeErrorLog adds nothing more for this service.
                ctx.putCustomParam("InsertOlapCount", 0);
                // This method runs inside mutexLog under the same lock name, and writeErrorLog
                // takes that lock again, so the lock is released by force first.
                DLock.forceUnlock(new String[]{"fi.bcm.IntegrationNewServiceHelper." + ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2 + "log"});
                writeErrorLog(ctx, servicefailMsg.get(serviceSchemeKeyFailMsg));
            }else{
                servicefailnum.put(serviceSchemeKeyFail, ++num);
            }

        }

        return schemeLog;
    }

    /**
     * Writes the collect-log row for a successful key. It needs STARTTIME and ENDTIME in the
     * context and endtime and modifydate on the scheme log, all set by addSuccessLog just before.
     */
    private static void writeSuccessLog(IIntegrateContext ctx, DynamicObject schemeLog) {
        Boolean isEntryIntergate = (Boolean) ctx.getCustomParam("isEntryIntergate");

        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
        logObj.set("id", GlobalIdUtil.genGlobalLongId());
        logObj.set("model", ctx.getModel().p1);
        logObj.set("fy", ctx.getFy().p1);
        logObj.set("period", ctx.getPeriod().p1);
        Pair<Long, String> currency = (Pair<Long, String>) ctx.getCustomParam("currency");
        logObj.set("currency", currency.p1);
        logObj.set("org", ctx.getOrg().p1);
        logObj.set("scheme", ctx.getSchema().p1);
        logObj.set("batch", ctx.getCustomParam("batchname"));
        logObj.set("dimmembers", "");
        logObj.set("datafrom", null);
        String spendTimeMessage = ctx.getCustomParam("spendTimeMessage")==null?"":(String)ctx.getCustomParam("spendTimeMessage");
        String checkresult = ctx.getCustomParam("checkresult")==null?"":(String)ctx.getCustomParam("checkresult");
        Map<String, Integer> insertCount = (Map<String, Integer>) ctx.getCustomParam("insertCount");
        Integer totalCount = insertCount.getOrDefault(ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2, 0);
        String countStr = String.format(ResManager.loadKDString("集成条数：%s;",
                "IntegrationNewServiceHelper_15", "fi-bcm-business", new Object[0]), totalCount);
        // The error text reads as the insert count label with the key's total, then any spend time
        // message and check result, each empty when absent.
        String msg = countStr.concat(spendTimeMessage).concat(checkresult);
        logObj.set("error", msg);
        logObj.set("result", ResManager.loadKDString("采集成功", "IntegrationNewServiceHelper_9", "fi-bcm-business", new Object[0]));
        logObj.set("collector", RequestContext.get().getUserId());
        logObj.set("collecttime", getCurrentDate());
        logObj.set("executerec", schemeLog.getLong("id"));
        logObj.set("collectorstate", CollectStatusEnum.SUCCESS.getValue());
        logObj.set("checkstate", CheckStatusEnum.SUCCESS.getValue());
        logObj.set("importmode", ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1));
        logObj.set("clearconfig", setImportmode(
                ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1), (long) ctx.getModel().p1,
                ctx.getSchema().p1, -1));
        logObj.set("impmodedimmem", ISImportModeUtil.getImportModeDimMem(ctx.getSchema().p1));
        // Spend in milliseconds from the service start to the success log, formatted by calculate.
        Long spend = (Long) ctx.getCustomParam(ENDTIME) - (Long) ctx.getCustomParam(STARTTIME);
        StringBuilder sb = calculate(spend);
        StringBuilder spendString = new StringBuilder();
        log.info(spendString.append("cost and starttime endtime:").append(spend).append(",")
                .append(schemeLog.getDate("endtime").getTime()).append(",")
                .append(schemeLog.getDate("modifydate").getTime()).append(",").append(sb).toString());
        logObj.set("spend", sb.toString());
        //下钻参数步骤
        if (isEntryIntergate != null && isEntryIntergate) {
            logObj.set("step", "B");
        } else {
            logObj.set("step", "A");
        }
        SaveServiceHelper.save(new DynamicObject[] {logObj});
    }

    /**
     * Splits milliseconds into hours, minutes, seconds and milliseconds and appends each non-zero
     * part with its localized unit. Example: 3723456 gives 1 hour, 2 minutes, 3 seconds and 456
     * milliseconds, while 60000 gives only 1 minute.
     */
    public static StringBuilder calculate(Long spend) {
        long mi = spend % 1000;
        long se = (spend / 1000) % 60;
        long min = (spend / 1000 / 60) % 60;
        // Hours are not wrapped, so they can exceed 23; a null spend throws on unboxing.
        long hour = (spend / 1000 / 60 / 60);
        StringBuilder sb = new StringBuilder();
        if (hour > 0) {
            sb.append(hour).append(ResManager.loadKDString("小时", "IntegrationNewServiceHelper_10", "fi-bcm-business", new Object[0]));
        }
        if (min > 0) {
            sb.append(min).append(ResManager.loadKDString("分钟", "IntegrationNewServiceHelper_11", "fi-bcm-business", new Object[0]));
        }
        if (se > 0) {
            sb.append(se).append(ResManager.loadKDString("秒", "IntegrationNewServiceHelper_12", "fi-bcm-business", new Object[0]));
        }
        if (mi > 0) {
            sb.append(mi).append(ResManager.loadKDString("毫秒", "IntegrationNewServiceHelper_13", "fi-bcm-business", new Object[0]));
        }
        // Zero or negative durations produce no positive part, so the zero-seconds text is used.
        if (StringUtils.isEmpty(sb.toString())) {
            sb.append(ResManager.loadKDString("0秒", "IntegrationNewServiceHelper_14", "fi-bcm-business", new Object[0]));
        }
        return sb;
    }
    /**
     * 只执行一次log
     *
     * @param ctx
     */
    private static DynamicObject addDebugLog(IIntegrateContext ctx) {

        // Same counter decrement as addSuccessLog; only the call that brings it to zero writes the
        // debug row and closes the scheme log as successful, and the others return null.
        Map<String, Integer> servicenums = (Map<String, Integer>) ctx.getCustomParam("servicenum");
        int servicenum = servicenums.get(ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2);
        String s = ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2;
        servicenum--;
        servicenums.put(s, servicenum);
        if (servicenum == 0) {
            DynamicObject schemeLog = (DynamicObject) ctx.getCustomParam("log");
            DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
            DynamicObject dyObj = new DynamicObject(logObj.getDynamicObjectType());
            dyObj.set("id", GlobalIdUtil.genGlobalLongId());
            dyObj.set("model", ctx.getModel().p1);
            dyObj.set("fy", ctx.getFy().p1);
            dyObj.set("period", ctx.getPeriod().p1);
            Pair<Long, String> currency = (Pair<Long, String>) ctx.getCustomParam("currency");
            dyObj.set("currency", currency.p1);
            dyObj.set("org", ctx.getOrg().p1);
            dyObj.set("scheme", ctx.getSchema().p1);
            dyObj.set("dimmembers", "");
            dyObj.set("datafrom", null);
            dyObj.set("batch", ctx.getCustomParam("batchname"));
            // The row's error field carries the debug text collected under "msg".
            dyObj.set("error", String.format("Debug Info:\n%s", ctx.getCustomParam("msg")));
            dyObj.set("result", ResManager.loadKDString("空", "IntegrationNewServiceHelper_0", "fi-bcm-business", new Object[0]));
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collecttime", getCurrentDate());
            dyObj.set("executerec", schemeLog.getLong("id"));
            schemeLog.set("collectstatus", CollectStatusEnum.SUCCESS.getValue());
            schemeLog.set("endtime", getCurrentDate());
            SaveServiceHelper.save(new DynamicObject[] {dyObj});
            SaveServiceHelper.save(new DynamicObject[] {schemeLog});
            return dyObj;
        }
        return null;
    }

    /**
     * The lock name is built from the same org+scheme+currency key, so only services of one key
     * wait on each other. tryLock waits up to 10000 ms; on timeout the consumer does not run and
     * an exception is thrown. try-with-resources releases the lock afterwards.
     */
    private static void mutexLog(Consumer<IIntegrateContext> consumer, IIntegrateContext ctx) {
        try (DLock lock = DLock.create("fi.bcm.IntegrationNewServiceHelper." + ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2 + "log")) {
            if (lock.tryLock(10000L)) {
                consumer.accept(ctx);
            } else {
                throw new IllegalArgumentException(ResManager.loadKDString("获取锁失败", "IntegrationNewServiceHelper_2", "fi-bcm-business", new Object[0]));
            }
        }
    }
    /**
     * 组织、方案加货币为key
     *
     * @param context
     */
    public static void writeErrorLog(IIntegrateContext context, String errorMsg) {
        // servicetotalnum must be set, since it is unboxed.
        Integer servicenumtotal = (Integer) context.getCustomParam("servicetotalnum");
        int count = context.getCustomParam("InsertOlapCount") == null ? 0: (int) context.getCustomParam("InsertOlapCount");

        // With more than one service per key, failures are deferred: each failure that is not the
        // last raises the fail tally, adds its insert count to the key total and stores its
        // message under the key plus "failMsg", then returns without writing. Example: three
        // services and tally 0 give 3 - 0 = 3, so the failure is stored and the tally becomes 1.
        if(servicenumtotal > 1){
            Map<String, Integer> servicefailnum = (Map<String, Integer>) context.getCustomParam("servicefailnum");
            String serviceSchemeKey = context.getOrg().p2 + context.getSchema().p2 + context.getCurrency().p2;
            String serviceSchemeKeyFail = serviceSchemeKey + "fail";
            Integer num = servicefailnum.get(serviceSchemeKeyFail);
            Map<String, Integer> insertCount = (Map<String, Integer>) context.getCustomParam("insertCount");
            Integer totalCount = insertCount.getOrDefault(serviceSchemeKey,0);
            if(servicenumtotal - num > 1){
                servicefailnum.put(serviceSchemeKeyFail, ++num);
                insertCount.put(serviceSchemeKey, totalCount += count);
                Map<String, String> servicefailMsg = (Map<String, String>) context.getCustomParam("servicefailMsg");
                String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";
                servicefailMsg.put(serviceSchemeKeyFailMsg, errorMsg);
                return;
            }else{
                // Last remaining service: the count written is the accumulated total plus this
                // service's own count.
                count = totalCount += count;
            }
        }
        // Copied into an effectively final variable so the lambda can read it.
        Integer countFinal = count;

        // Under the key's lock one error row is written per key: the first writer replaces the
        // counter with ctrlErrorLogOnlyOne, and later callers find it and return.
        mutexLog(ctx -> {
            final Map<String, Integer> servicenums = (Map<String, Integer>) ctx.getCustomParam("servicenum");
            int servicenum = servicenums.get(ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2);
            //只生成一次日志
            if (servicenum == ctrlErrorLogOnlyOne ) {
                return;
            }
            servicenums.put(ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2, ctrlErrorLogOnlyOne);
            DynamicObject schemeLog = (DynamicObject) ctx.getCustomParam("log");
            DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
            DynamicObject dyObj = new DynamicObject(logObj.getDynamicObjectType());
            dyObj.set("id", GlobalIdUtil.genGlobalLongId());
            dyObj.set("model", ctx.getModel().p1);
            dyObj.set("fy", ctx.getFy().p1);
            dyObj.set("period", ctx.getPeriod().p1);
            Pair<Long, String> currency = (Pair<Long, String>) ctx.getCustomParam("currency");
            dyObj.set("currency", currency.p1);
            dyObj.set("org", ctx.getOrg().p1);
            dyObj.set("scheme", ctx.getSchema().p1);
            dyObj.set("batch", ctx.getCustomParam("batchname"));
            dyObj.set("dimmembers", " ");
            dyObj.set("datafrom", " ");
            // The insert count label is filled with the count and message joined by a colon, so
            // count 12 and message E give the label followed by "12:E;".
            String errorMsgTotal = String.format(ResManager.loadKDString("集成条数：%s;",
                    "IntegrationNewServiceHelper_15", "fi-bcm-business", new Object[0]), countFinal + ":" + errorMsg);

            dyObj.set("error", errorMsgTotal);
            dyObj.set("result", ResManager.loadKDString("空", "IntegrationNewServiceHelper_0", "fi-bcm-business", new Object[0]));
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collecttime", TimeServiceHelper.now());
            dyObj.set("executerec", schemeLog.getLong("id"));
            dyObj.set("collectorstate", CollectStatusEnum.FAIL.getValue());
            dyObj.set("importmode", ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1));
            logObj.set("clearconfig", setImportmode(
                    ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1), (long) ctx.getModel().p1,
                    ctx.getSchema().p1, -1));
            dyObj.set("clearconfig", setImportmode(
                    ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1), (long) ctx.getModel().p1,
                    ctx.getSchema().p1, -1));
            dyObj.set("impmodedimmem", ISImportModeUtil.getImportModeDimMem(ctx.getSchema().p1));
            Boolean isEntryIntergate = (Boolean) ctx.getCustomParam("isEntryIntergate");
            //下钻步骤
            if (isEntryIntergate != null && isEntryIntergate) {
                dyObj.set("step", "B");
            } else {
                dyObj.set("step", "A");
            }
            // Models of type LG also get their check status set to failed, on both the row and the
            // scheme log.
            if (HWModelTypeEnum.LG.getNumber().equals(HWModelParamUtil.getModelType(ctx.getModel().p1))) {
                dyObj.set("checkstate", CheckStatusEnum.FAIL.getValue());
                schemeLog.set("checkstatus", CheckStatusEnum.FAIL.getValue());
            }
            schemeLog.set("collectstatus", CollectStatusEnum.FAIL.getValue());
            schemeLog.set("endtime", getCurrentDate());
            // Spend runs from the scheme log's modifydate, set by updateExeRec or executeAsyn, up
            // to now.
            Long spend = (new Date()).getTime() - schemeLog.getDate("modifydate").getTime();
            StringBuilder sb = calculate(spend);
            dyObj.set("spend", sb.toString());
            SaveServiceHelper.save(new DynamicObject[] {dyObj});
            SaveServiceHelper.save(new DynamicObject[] {schemeLog});
        }, context);

    }

    private static String truncateStr(String str, int len) {
        return str.length() > len ? str.substring(0, len - 1) : str;
    }

    private static void executeBefore(IIntegrateContext context) {
        // Marks the scheme log running under the key's lock before the service starts.
        mutexLog(ctx -> updateExeRec(ctx), context);
    }

    /**
     * Only logs in READY or ISCPROCESS state are switched to RUNNING and saved; a null log or any
     * other status is left unchanged and nothing is saved.
     */
    private static void updateExeRec(IIntegrateContext ctx) {
        DynamicObject existCol = (DynamicObject) ctx.getCustomParam("log");
        if (existCol != null) {
            int status = existCol.getInt("collectstatus");
            if (CollectStatusEnum.READY.getValue() == status || CollectStatusEnum.ISCPROCESS.getValue() == status) {
                existCol.set("modifier", RequestContext.get().getUserId());
                //调整为执行中
                existCol.set("collectstatus", CollectStatusEnum.RUNNING.getValue());
                //ISC处理中的记录不更新日志更新时间
                if (CollectStatusEnum.ISCPROCESS.getValue() != status) {
                    existCol.set("modifydate", getCurrentDate());
                }
                // endtime is cleared so a running log shows no finish time until a success or
                // failure path sets it.
                existCol.set("endtime", null);
                existCol.set("paramjson", " ");
                SaveServiceHelper.save(new DynamicObject[] {existCol});
            }
        }
    }

    /**
     * Current instant as a Date, reached through the local date-time in the system default zone.
     */
    private static Date getCurrentDate() {
        return Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 导入模式显示
     * @param formatValue
     * @return
     */
    public static String setImportmode(Object formatValue, long modelId, Long schemeId, int subLength) {
        // Null or the merge-import code returns the merge import name. Replace import returns its
        // name with the first missing target dimension and its members, followed by the clear
        // settings; any other code, or no lack map, returns an empty string.
        if (!Objects.isNull(formatValue) && !ISImpModeEnum.MERGEIMPORT.getCode().equals(formatValue)) {
            if (ISImpModeEnum.REPLACEIMPORT.getCode().equals(formatValue)) {
                Map<Pair<String, String>, Set<Pair<String, String>>> tarLackDimMember = ISImportModeUtil.getTarLackDimMember(schemeId);
                if (tarLackDimMember != null) {
                    Map.Entry<Pair<String, String>, Set<Pair<String, String>>> next = tarLackDimMember.entrySet().iterator().next();
                    // Members are joined by their second pair elements: a key whose second element
                    // is D with members M1 and M2 gives "D|M1;M2;".
                    String members = next.getValue().stream().map(p -> p.p2).collect(Collectors.joining(";"));
                    String showName = next.getKey().p2 + "|" + members + ";";
                    //超长截断
                    if (subLength > -1 && showName.length() > subLength) {
                        showName = showName.substring(0, subLength) + "...";
                    }
                    showName = addClearConfig(showName, schemeId, modelId, subLength);
                    return ISImpModeEnum.REPLACEIMPORT.getName() + "：" + showName;
                }

            }

            return "";
        }
        return ISImpModeEnum.MERGEIMPORT.getName();
    }

    /**
     * Appends the scheme's clear-data settings to showName; a scheme with none returns showName
     * unchanged.
     */
    private static String addClearConfig(String showName, long id, long modelId, int subLength) {
        QFilter qf = new QFilter("isscheme", "=", id);
        DynamicObject[] configs = BusinessDataServiceHelper.load("bcm_iscleardataconfig",
                "dimmemberid,dimtype,membernumber,scope", new QFilter[] {qf});
        if (configs == null || configs.length == 0) {
            return showName;
        }
        int showNameLength = showName.length();
        String dimtype = null;
        Integer scope = null;
        Long membId = null;
        DynamicObject dimObj = null;
        Map<String, DynamicObject> dimObjMap = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        //按清理维度分组
        Map<String, List<DynamicObject>> configMap = getConfigMap(configs);
        boolean isEnoughLength = false;
        for (Map.Entry<String, List<DynamicObject>> map : configMap.entrySet()) {
            if (isEnoughLength) {
                break;
            }
            for (DynamicObject dynamicObject : map.getValue()) {
                dimtype = dynamicObject.getString("dimtype");
                membId = dynamicObject.getLong("dimmemberid");
                scope = dynamicObject.getInt("scope");
                // Dimension objects are cached per type for this call, so each dimension is
                // fetched once.
                dimObj = getDimObj(dimtype, dimObjMap, modelId);
                IDNumberTreeNode member = MemberReader.findMemberById(modelId, dimObj.getString("memberform"), membId);
                String memberName = getMemberName(member, membId, dimObj);
                // Each setting adds the dimension name, a bar, the member name and the scope text
                // ending in a semicolon.
                sb.append(dimObj.getString("name")).append("|").append(memberName).append(getScopeDesc(scope));
                // With a limit, the loop stops at the first setting that pushes the total past
                // subLength.
                if (subLength > -1 && showNameLength + sb.length() > subLength) {
                    isEnoughLength = true;
                    break;
                }
            }
        }
        // When cut, the settings text keeps subLength minus the showName length minus 1
        // characters, never fewer than zero, plus "...". Example: a showName of 10 characters with
        // subLength 30 keeps 19 characters.
        return showName + (isEnoughLength ? sb.substring(0, Math.max(0, subLength - showNameLength - 1)) + "..." : sb.toString());
    }

    /**
     * Uses the cached member when it has a real id, not null and not -1; otherwise looks the
     * single id up through IntegrateDispatcher2.getMember and takes the name from the map held as
     * the pair's second element.
     */
    private static String getMemberName(IDNumberTreeNode member, Long membId, DynamicObject dimObj) {
        String memberName = "";
        if (member.getId() != null && member.getId() != -1) {
            memberName = member.getName();
        } else {
            List<Long> membIds = new ArrayList<>();
            membIds.add(membId);
            Pair<Integer, Map<Object, DynamicObject>> memberMap = IntegrateDispatcher2.getMember(dimObj, membIds);
            memberName = getMemberName(memberMap.p2);
        }
        return memberName;
    }

    /**
     * A null cached value counts as missing, so it is fetched again.
     */
    private static DynamicObject getDimObj(String dimtype, Map<String, DynamicObject> dimObjMap, long modelId) {
        DynamicObject dimObj = null;
        if (dimObjMap.get(dimtype) == null) {
            dimObj = IntegrateDispatcher2.getDimPair(modelId, dimtype);
            dimObjMap.put(dimtype, dimObj);
        } else {
            dimObj = dimObjMap.get(dimtype);
        }
        return dimObj;
    }

    /**
     * Within each dimension type the rows keep their load order.
     */
    private static Map<String, List<DynamicObject>> getConfigMap(DynamicObject[] configs) {
        Map<String, List<DynamicObject>> configMap = new HashMap<>();
        List<DynamicObject> configList = null;
        for (DynamicObject dynamicObject : configs) {
            configList = configMap.computeIfAbsent(dynamicObject.getString("dimtype"), k -> new ArrayList<>());
            configList.add(dynamicObject);
        }
        return configMap;
    }

    /**
     * Scope VALUE_10 adds only the separator; any other scope adds its range name before it.
     */
    private static String getScopeDesc(Integer scope) {
        if (scope == RangeEnum.VALUE_10.getValue()) {
            return ";";
        }
        RangeEnum range = RangeEnum.getRangeByVal(scope);
        return range.getName() + ";";
    }

    /**
     * Takes the name of the entry stored under key 0, or null when there is none.
     */
    private static String getMemberName(Map<Object, DynamicObject> memberMap) {
        String name = null;
        if (memberMap.get(0) != null) {
            name = memberMap.get(0).getString("name");
        }
        return name;
    }

}
