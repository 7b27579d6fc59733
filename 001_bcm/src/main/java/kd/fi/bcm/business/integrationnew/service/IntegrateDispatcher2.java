/*
 * Dispatches data-collection jobs for integration schemes. Each organisation–scheme pair is first
 * checked against write permission, period state and the merge flow status. A pair that passes
 * gets an execution record in bcm_isschemeexecuterec, created or reset. The pair then gets one
 * IntegrateContext per service class that the scheme's MappingContext yields, and each context
 * runs on a thread-pool runner. A rejected pair gets a FAIL record and a bcm_isschemecollectlog
 * row stating the reason. Synchronous callers wait on a CountDownLatch that every runner counts
 * down, and a shutdown hook registered at class load marks still-running records as failed.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.integration.IntegrationServiceHelper;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.CustOperationContexts;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ExecuteOperationEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * @Description 取数调度接口
 */
public class IntegrateDispatcher2 {

    /**
     * Custom-param key. When the entity carries a value for it, that value goes onto new records'
     * batch field and into each context.
     */
    private static final String BATCHNAME = "batchname";
    /**
     * Custom-param key that is copied into each context only when the entity carries it.
     */
    private static final String SELECT_TEMPLATE = "selecttemplate";//模板

    static {
        // Runs once, when the class is first loaded, so the shutdown hook is registered a single
        // time per JVM however many tasks are submitted.
        addHook();
    }

    /**
     * Wraps one context in a runner that marks the operation context for integration and runs
     * IntegrationNewServiceHelper.execute. The pool is chosen by the issrc custom param: NGACC
     * goes to the general-ledger integration pool, and every other value, including null, goes to
     * the common one. The latch is counted down in finally, so a synchronous caller is released
     * for this service even when the run throws. A null latch, as in asynchronous submits, counts
     * nothing.
     */
    private static void execute(IIntegrateContext ctx, CountDownLatch downLatch) {
        //总账集成使用专用线程池
        String src = (String) ctx.getCustomParam("issrc");
        IRunner runner = () -> {
            try {
                CustOperationContexts.setCustFormIdForIntegrate();
                IntegrationNewServiceHelper.execute(ctx);
            } finally {
                if (downLatch != null) {
                    downLatch.countDown();
                }
            }
        };
        if ("NGACC".equals(src)) {
            ThreadPoolService.runInGlIntegrateThread(runner);
        } else {
            ThreadPoolService.runInIntegrateThread(runner);
        }
    }

    /**
     * Registers a shutdown task that loads every execution record still in RUNNING status when the
     * JVM stops. It sets each of those records to FAIL and writes one failure log per record with
     * the shutdown message.
     */
    private static void addHook() {
        JVMShutdownHook.addHook(() -> {
            // Started before the load and save below, which run on the hook's thread.
            new ManagedThreadFeature().start();
            QFilter statusFilter =
                    new QFilter("collectstatus", "=", Integer.toString(CollectStatusEnum.RUNNING.getValue()));
            DynamicObject[] exeObjs =
                    BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
                            "id, org, scheme, model, fy, period, currency, collectstatus, modifydate, modifier, endtime",
                            new QFilter[] {statusFilter});
            for (DynamicObject dynObj : exeObjs) {
                dynObj.set("collectstatus", Integer.valueOf(CollectStatusEnum.FAIL.getValue()));
                // Keeps an existing modifydate and fills it with now only when it is empty.
                // endtime is then copied from it, so a record stopped by shutdown ends at its last
                // modify time.
                dynObj.set("modifydate", dynObj.getDate("modifydate") == null ? new Date() : dynObj.getDate("modifydate"));
                dynObj.set("endtime", dynObj.getDate("modifydate"));
            }
            OperateOption op = OperateOption.create();
            // The save runs with updateModifyDate set to false, in line with the loop above, which
            // sets modifydate itself.
            op.setVariableValue("updateModifyDate", "false");
            SaveServiceHelper.save(exeObjs, op);

            // Logs are written after the records are saved. When no record was running, both saves
            // receive empty arrays.
            writeExecuteLogs(exeObjs, ResManager.loadKDString("集成服务关闭或停止，任务执行失败。", "IntegrateDispatcher2_5", "fi-bcm-business"));
        });
    }

    /**
     * 写执行记录
     *
     * @param recDyns  执行record
     * @param errorMsg 错误信息
     */
    private static void writeExecuteLogs(DynamicObject[] recDyns, String errorMsg) {
        // Builds one FAIL log row per record and saves the whole batch in one call at the end.
        // Model, fy, period and currency ids are read through the record's reference objects, so
        // those references must be loaded on each record.
        List<DynamicObject> logs = new ArrayList<>(10);
        for (DynamicObject recDyn : recDyns) {
            DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
            dyObj.set("id", GlobalIdUtil.genGlobalLongId());
            dyObj.set("model", Long.valueOf(recDyn.getDynamicObject("model").getLong("id")));
            dyObj.set("fy", Long.valueOf(recDyn.getDynamicObject("fy").getLong("id")));
            dyObj.set("period", Long.valueOf(recDyn.getDynamicObject("period").getLong("id")));
            dyObj.set("currency", Long.valueOf(recDyn.getDynamicObject("currency").getLong("id")));
            // Reads org_id and falls back to org when it reads as zero; scheme uses the same
            // fallback. This way the log gets an id whichever of the two fields holds it.
            dyObj.set("org", Long.valueOf(recDyn.getLong("org_id") == 0L ? recDyn.getLong("org") : recDyn.getLong("org_id")));
            dyObj.set("scheme",
                    Long.valueOf(recDyn.getLong("scheme_id") == 0L ? recDyn.getLong("scheme") : recDyn.getLong("scheme_id")));
            // Text columns with nothing to say are set to a single space rather than left unset.
            dyObj.set("dimmembers", " ");
            dyObj.set("datafrom", " ");
            dyObj.set("error", errorMsg);
            dyObj.set("result", " ");
            // The collector is the user of the current request context.
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collectorstate", Integer.valueOf(CollectStatusEnum.FAIL.getValue()));
            dyObj.set("collecttime", TimeServiceHelper.now());
            dyObj.set("executerec", recDyn.getLong("id"));
            // Every row written here is step A. The per-entity variant further down chooses
            // between A and B.
            dyObj.set("step", "A");
            logs.add(dyObj);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * Overload that treats the call as not coming from the entry form.
     */
    public static boolean submitTask2(IntegrateEntity intEntity, boolean isSync, Consumer<IIntegrateContext> consumer) {
        return submitTask2(intEntity, isSync, false, consumer);
    }

    /**
     * 任务提交
     *
     * @param intEntity         参数实体
     * @param isSync            同步
     * @param isEntryIntergate  录入界面集成
     * @param consumer          处理结束后回调
     */
    public static boolean submitTask2(IntegrateEntity intEntity, boolean isSync, boolean isEntryIntergate,
            Consumer<IIntegrateContext> consumer) {
        // 权限拦截
        handleOrgWritePermission(intEntity);
        // 期间管理处理,判断是否开启
        handlePeriodManager(intEntity);
        //智能合并处理 默认流程已归档或者已提交 不能执行采集
        handleMergeECFlowstatusOfOrgs(intEntity);
        // The three filters above run in this order, and each replaces the entity's org–scheme
        // pairs with the ones it keeps, writing FAIL records and logs for the rest. When no pair
        // survives, nothing is dispatched and the call reports true.
        if (intEntity.getOrgSchemePairs().size() == 0) {
            return true;
        }
        // 获取入参实体
        Pair<Long, String> model = intEntity.getModel();
        Pair<Long, String> scene = intEntity.getScene();
        Pair<Long, String> year = intEntity.getYear();
        Pair<Long, String> period = intEntity.getPeriod();
        Pair<Long, String> currency = intEntity.getCurrency();
        Set<Long> orgSet = intEntity.getOrgs();
        Set<Long> schemeSet = intEntity.getSchemes();
        Boolean isFromSchedule = intEntity.getIsFromSchedule();
        Map<Long, String> orgNumMap = new HashMap<>(16);
        // For scheduled runs, org id to org number is gathered from the pairs and later passed to
        // the services as orgNumMap. A repeated org id keeps the last number seen.
        if (isFromSchedule) {
            intEntity.getOrgSchemePairs().forEach(p -> {
                orgNumMap.put(p.p1.p1, p.p1.p2);
            });
        }

        // 币别ID组装
        Map<Long, Pair<Long, String>> currencys =
                DimensionServiceHelper.getCurrencyDynaByOrgIds(model.p1, orgSet.toArray(new Long[0]));
        // 加载方案
        DynamicObject[] schemeArray = BusinessDataServiceHelper.load(schemeSet.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_isscheme"));
        DynamicObject scheme;
        // 方案组装
        Map<Long, DynamicObject> schemes = Stream.of(schemeArray).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // 计算处理器
        List<Class<? extends AbstractIntegrateService>> integrateService;
        // 方案ID-所有处理器映射关系
        Map<Long, List<Class<? extends AbstractIntegrateService>>> schemeServicesMapping = new HashMap<>();
        // Service classes are resolved once per loaded scheme, so all pairs that share a scheme
        // reuse the same list.
        schemes.values().forEach(scheme1 -> {
            List<Class<? extends AbstractIntegrateService>> integrateService1 = getIntegrateService(scheme1);
            schemeServicesMapping.put(scheme1.getLong("id"), integrateService1);
        });
        CountDownLatch downLatch = null;
        if (isSync) {
            int sizeCount;
            // await succeeds only once the count reaches zero, so the count follows the number of
            // runners. With one org, it is the sum of service counts over all loaded schemes;
            // otherwise it is summed per pair. Example: one org with schemes S1 (2 services) and
            // S2 (3 services) gives 5. Orgs O1 and O2 both paired with S1 give 2 + 2 = 4.
            if (orgSet.size() == 1) {
                sizeCount = schemeServicesMapping.values().stream().map(List::size).reduce(Integer::sum).orElse(0);
            } else {
                sizeCount = intEntity.getOrgSchemePairs().stream()
                        .mapToInt(p -> schemeServicesMapping.get(p.p2.p1).size()).sum();
            }
            // Stays null when asynchronous, which execute treats as nothing to count down.
            downLatch = new CountDownLatch(sizeCount);
        }

        // 执行record
        DynamicObject[] existLogs =
                getExecuteLogs(intEntity, currency.p1, model, year, period, orgSet, schemes);

        // Records are indexed by org number followed directly by scheme number: org ORG01 with
        // scheme S01 gives ORG01S01. The dispatch loop looks records up with the same key and adds
        // any record it creates, so a later pair with the same key reuses it.
        Map<String, DynamicObject> logSchemeMapping = new HashMap<>();
        Stream.of(existLogs).forEach(v -> {
            logSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v);
        });
        // 组装处理器个数key->value
        Map<String, Integer> schemeServices = new ConcurrentHashMap<>(3);
        // 记录下发失败的服务个数及失败信息
        Map<String, Integer> schemeServicesFail = new ConcurrentHashMap<>(3);
        Map<String, String> schemeServicesFailMsg = new ConcurrentHashMap<>(3);

        // These counters are created once per submission and passed by reference to every context.
        // The runners on pool threads therefore work on the same map instances, which is why
        // concurrent maps are used.
        Map<String, Integer> insertCount = new ConcurrentHashMap<>(3);
        // 需取汇率币别的组织
        List<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdList(model.p1);

        // Orgs listed by getRateOrgIdList take their currency from currency4Rate, one entry per
        // occurrence, in the order they appear among the pairs. All other orgs use their own
        // currency from currencys. The counter is reset before the second loop, so both loops give
        // each pair the same currency. Example: with pairs (O1,S1), (O2,S1), (O1,S2) and only O1 a
        // rate org, the first pair uses entry 0 and the third uses entry 1.
        List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
        int cnt = 0;
        // 覆盖导入模式下先清除目标数据
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            Pair<Long, String> schemePair = pair.p2;
            Pair<Long, String> org = pair.p1;
            Pair<Long, String> cur = rateOrgIdList.contains(org.p1) ? currency4Rate.get(cnt++) : currencys.get(org.p1);
            // Every pair is cleared before the first service is dispatched.
            clearDataByImportMode(model, schemePair, cur, year, period, org);

        }
        cnt = 0;
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            scheme = schemes.get(pair.p2.p1);
            Pair<Long, String> schemePair = pair.p2;
            Pair<Long, String> org = pair.p1;
            // SYSTEM_VERSION2.0
            DynamicObject isSchemeSys = scheme.getDynamicObject("isscheme");
            Pair<Long, String> cur = rateOrgIdList.contains(org.p1) ? currency4Rate.get(cnt++) : currencys.get(org.p1);

            integrateService = schemeServicesMapping.get(scheme.getLong("id"));

            // Same key as the record index. The service-count key appends the currency number,
            // giving for example ORG01S01CNY. The fail counters append fail and then Msg to that
            // key.
            String schemeKey = org.p2 + schemePair.p2;
            DynamicObject logDyn = logSchemeMapping.get(schemeKey);

            // 记录方案的处理器个数
            String serviceSchemeKey = schemeKey + cur.p2;
            // Only the first pair with a given key creates these entries, so a repeated
            // org–scheme–currency keeps the values already stored.
            Integer serviceNumb = schemeServices.get(serviceSchemeKey);
            if (serviceNumb == null) {
                schemeServices.put(serviceSchemeKey, integrateService.size());
            }

            String serviceSchemeKeyFail = serviceSchemeKey + "fail";
            Integer serviceNumbFail = schemeServicesFail.get(serviceSchemeKeyFail);
            if (serviceNumbFail == null) {
                schemeServicesFail.put(serviceSchemeKeyFail, 0);
            }

            String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";
            String serviceNumbFailMsg = schemeServicesFailMsg.get(serviceSchemeKeyFailMsg);
            if (serviceNumbFailMsg == null) {
                schemeServicesFailMsg.put(serviceSchemeKeyFailMsg, "");
            }

            // 新增record
            if (logDyn == null) {
                // A pair with no stored record gets a new one here. It is not saved in this
                // method; it only goes into the index and into the contexts as the log param.
                DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
                dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
                dynaObj.set("model", model.p1);
                dynaObj.set("scheme", schemePair.p1);
                dynaObj.set("org", org.p1);
                dynaObj.set("scenario", scene.p1);
                // New records start READY for both check and collect status, with no end time.
                dynaObj.set("checkstatus", Integer.valueOf(CheckStatusEnum.READY.getValue()));
                // step records whether the run came from the entry form or from the collect
                // action.
                dynaObj.set("step",
                        isEntryIntergate ? ExecuteOperationEnum.ENTRY_INTEGRATION.getValue() : ExecuteOperationEnum.ACTION_COLLECT.getValue());
                if (intEntity.getCustomParam(BATCHNAME) != null){
                    dynaObj.set("batch", intEntity.getCustomParam(BATCHNAME));
                }
                dynaObj.set("collectstatus", Integer.valueOf(CollectStatusEnum.READY.getValue()));
                dynaObj.set("modifier", RequestContext.get().getUserId());
                dynaObj.set("modifydate", new Date());
                dynaObj.set("endtime", null);
                dynaObj.set("fy", year.p1);
                dynaObj.set("period", period.p1);
                // The record stores the request currency, while the services run with the per-org
                // currency cur.
                dynaObj.set("currency", currency.p1);
                dynaObj.set("paramjson", " ");
                logDyn = dynaObj;
                logSchemeMapping.put(schemeKey, dynaObj);
            }

            // 异步执行
            if (!isSync && integrateService.contains(FormulaIntegrateService.class)) {
                // Applies when not waiting and the scheme's services include
                // FormulaIntegrateService. The pair is then handed as one unit to executeAsyn,
                // with its record marked ISCREADY, and none of its services is dispatched one by
                // one. This context uses the org's own currency from currencys rather than cur,
                // and carries only the version, record and currency params.
                IntegrateContext context =
                        new IntegrateContext(model, schemePair, currencys.get(org.p1), year, period, org);

                // SYSTEM_VERSION 2.0 版本号，预置数据
                context.putCustomParam("SYSTEM_VERSION", isSchemeSys == null ? null : isSchemeSys.getString("version"));

                // The record is changed in memory and handed over through the context; this method
                // does not save it.
                logDyn.set("collectstatus", Integer.valueOf(CollectStatusEnum.ISCREADY.getValue()));
                logDyn.set("modifydate", new Date());
                context.putCustomParam("log", logDyn);
                context.putCustomParam("currency", currency);
                 IntegrationNewServiceHelper.executeAsyn(context);
                continue;
            }

            // One context and one newly built service instance per service class, each dispatched
            // on its own runner.
            for (Class<? extends AbstractIntegrateService> as : integrateService) {
                try {
                    IntegrateContext context =
                            new IntegrateContext(model, schemePair, cur, year, period, org);

                    // SYSTEM_VERSION 2.0 版本号，预置数据
                    context.putCustomParam("SYSTEM_VERSION", isSchemeSys == null ? null : isSchemeSys.getString("version"));
                    // SYSTEM_VERSION 2.0 预置数据ID
                    context.putCustomParam("SYSTEM_SSID", isSchemeSys == null ? null : isSchemeSys.getLong("id"));

                    // BalType is set to 5 for every context built here and in submitTask.
                    context.putCustomParam("BalType", 5);
                    context.putCustomParam("issrc", scheme.getString("issrc.number"));
                    context.putCustomParam("currency", currency);
                    // org2currency gives the services the full org-to-currency map fetched at the
                    // start.
                    context.putCustomParam("org2currency", currencys);
                    context.putCustomParam("scene", scene);
                    context.putCustomParam("log", logDyn);

                    // SYSTEM_VERSION 2.0 预置数据ID
                    context.putCustomParam("ssid", isSchemeSys == null ? null : isSchemeSys.getLong("id"));

                    // servicenum, servicefailnum and servicefailMsg are the shared maps keyed as
                    // described above. servicetotalnum is the service count of this scheme alone.
                    context.putCustomParam("servicenum", schemeServices);
                    // SYSTEM_VERSION 2.0
                    context.putCustomParam("servicefailnum", schemeServicesFail);
                    context.putCustomParam("servicefailMsg", schemeServicesFailMsg);
                    context.putCustomParam("servicetotalnum", integrateService.size());
                    context.putCustomParam("insertCount", insertCount);
                    // middlelib is the number of the scheme's middlelib reference, or null when
                    // the scheme has none.
                    context.putCustomParam("middlelib",
                            scheme.get("middlelib") == null ? null : ((DynamicObject) scheme.get("middlelib")).getString("number"));
                    // The service is created reflectively and needs a public constructor that
                    // takes IIntegrateContext. Any failure here or in dispatch is rethrown as a
                    // KDBizException carrying the first-cause message. That stops the loop, while
                    // runners already dispatched keep going.
                    context.putCustomParam("service", as.getConstructor(new Class[] {IIntegrateContext.class}).newInstance(new Object[] {context}));
                    context.putCustomParam("consumer", consumer);
                    context.putCustomParam("isFromSchedule", isFromSchedule);
                    // orgNumMap is filled only for scheduled runs, so only those contexts receive
                    // it.
                    if (orgNumMap.size() > 0) {
                        context.putCustomParam("orgNumMap", orgNumMap);
                    }
                    context.putCustomParam("isEntryIntergate", isEntryIntergate);
                    if (intEntity.getCustomParam(BATCHNAME) != null){
                        context.putCustomParam("batchname", intEntity.getCustomParam(BATCHNAME));
                    }
                    if (intEntity.getCustomParam(SELECT_TEMPLATE) != null){
                        context.putCustomParam("selecttemplate", intEntity.getCustomParam(SELECT_TEMPLATE));
                    }
                    execute(context, downLatch);
                } catch (Exception e) {
                    // 调用外来异常捕获公共类
                    throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
                }
            }
        }
        if (isSync) {
            try {
                // Waits up to 60 minutes: true once every runner has finished, false if some are
                // still running when the time runs out. Asynchronous calls return true right after
                // dispatch.
                return downLatch.await(60L, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
        return true;
    }

    /**
     * Clears target OLAP data for one pair before collection, only when the scheme is in
     * replace-import mode. The base member sets from getDimMembers are widened by the scheme's
     * clear-data config. The clear is skipped when any dimension ends with a null or empty member
     * set, so every listed dimension always has at least one member.
     */
    private static void clearDataByImportMode(Pair<Long, String> model, Pair<Long, String> schemePair, Pair<Long, String> cur, Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> org) {
        Map<String, Set<String>> dimMembers = getDimMembers(model, schemePair, cur, year, period, org);
        if (!Objects.isNull(dimMembers)){
            setMoreDimMembers(model,schemePair, dimMembers);
            boolean isHaveEmptyDim = checkHaveEmptyDim(dimMembers);
            if (!isHaveEmptyDim) {
                IntegrationUtil.clearOlapData(model.p2, dimMembers);
            }
        }
    }

    /**
     * Returns true as soon as any dimension maps to null or an empty set. An empty map gives
     * false.
     */
    private static boolean checkHaveEmptyDim(Map<String, Set<String>> dimMembers) {
        for (Map.Entry<String, Set<String>> map : dimMembers.entrySet()) {
            if (map.getValue() == null || map.getValue().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds members from the scheme's bcm_iscleardataconfig rows to dimMembers. For each row, the
     * dimension is resolved from its type number and cached per type within this call. The member
     * id is classified through getMember, and the range that scope gives around the member is
     * expanded to member numbers. Those numbers merge into the set for that dimension. With no
     * config rows, dimMembers is left unchanged.
     */
    private static void setMoreDimMembers(Pair<Long, String> model, Pair<Long, String> schemePair, Map<String, Set<String>> dimMembers) {
        QFilter qf = new QFilter("isscheme", "=", schemePair.p1);
        DynamicObject[] configs =
                BusinessDataServiceHelper.load("bcm_iscleardataconfig", "dimmemberid,dimtype,membernumber,scope", new QFilter[] {qf});
        if (configs == null || configs.length == 0) {
            return;
        }
        Map<String, DynamicObject> dimTypeMap = new HashMap<>();
        DynamicObject dimObj = null;
        Set<String> tempSet = null;
        for (DynamicObject dynamicObject : configs) {
            String dimtype = dynamicObject.getString("dimtype");
            long membId = dynamicObject.getLong("dimmemberid");
            int scope = dynamicObject.getInt("scope");
            String membernumber = dynamicObject.getString("membernumber");
            dimObj = dimTypeMap.get(dimtype);
            if (dimObj == null) {
                dimObj = getDimPair(model.p1,dimtype);
                dimTypeMap.put(dimtype, dimObj);
            }
            List<Long> membIds = new ArrayList<>();
            membIds.add(membId);
            // A dimension type that cannot be resolved aborts the whole pre-clear with a
            // KDBizException.
            if (dimObj == null) {
                throw new KDBizException("dimObj is null,dimtype is " + dimtype);
            }
            Pair<Integer, Map<Object, DynamicObject>> member = IntegrateDispatcher2.getMember(dimObj, membIds);
            Set<String> queryMemberIdsByRange = new HashSet<>();
            // getMember reports 1 when the id belongs to the dimension's own member form and 2
            // when it is a defined property value. Each kind is expanded by its own helper, and
            // any other result adds nothing.
            if (member.p1 == 1) {
                queryMemberIdsByRange = QueryMemberDetailsHelper.queryMemberNumbersByRange(dimObj.getString("memberform"), membId, membernumber, scope,
                        model.p1.toString(), DetailTypeEnum.MEMBERPERM);
            } else if (member.p1 == 2) {
                queryMemberIdsByRange = QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(dimObj.getString("memberform"), membId,
                        membernumber, scope, model.p1.toString(), null);
            }
            // Members merge into any set already present for the dimension, so config rows add to
            // the base clear range instead of replacing it.
            tempSet = dimMembers.computeIfAbsent(dimtype, k -> new HashSet<>());
            tempSet.addAll(queryMemberIdsByRange);
        }
    }
    
    /**
     * Finds the bcm_dimension object for a dimension number within a model through the member
     * cache. It returns the first non-null object loaded, or null when none is found.
     */
    public static DynamicObject getDimPair(Long modelId, String dimtype) {
        long dimId = MemberReader.getDimensionIdByNum(modelId, dimtype);
        
        // Loads from the cache by a single id, so at most one object is expected back.
        Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache(new Long[] { Long.valueOf(dimId) }, "bcm_dimension");
        
        for (DynamicObject dynamicObject : dimMap.values()) {
            if (dynamicObject != null) {
                return dynamicObject;
            }
        }
        return null;
    }
    
    /**
     * 获取覆盖导入需清除数据的维度成员
     */
    private static Map<String, Set<String>> getDimMembers(Pair<Long, String> model, Pair<Long, String> schemePair, Pair<Long, String> cur, Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> org) {
        // Returns null unless the scheme has a replace-import setting and a target-lack default
        // entry for that setting's dimension. Otherwise the map holds entity, currency, year and
        // period with the pair's numbers, plus the process dimension. It also holds the missing
        // dimension with its default target members, and the scenario defaults when a scenario
        // entry exists.
        Long schemaId = schemePair.p1;
        // 覆盖导入需进行数据清理
        QFilter qf = new QFilter("scheme", "=", schemaId);
        qf.and("importmode", "=", ISImpModeEnum.REPLACEIMPORT.getCode());
        DynamicObject importModeObj = QueryServiceHelper.queryOne("bcm_isimportmode",
                "importmode, dimension.number", qf.toArray());
        if (Objects.isNull(importModeObj)) {
            return null;
        }
        String dimensionNum = importModeObj.getString("dimension.number");
        // 获取目标端缺失维度的取值情况(取默认值)
        QFilter qFilter = new QFilter("scheme", "=", schemaId);
        // mappedtype 2 selects the target-lack dimension maps whose default values are read below.
        qFilter.and("mappedtype", "=", "2");
        DynamicObject[] tarLackDimMaps = BusinessDataServiceHelper.load("bcm_isdimmap",
                "isdimmaptargentry,isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimtype,isdimmaptargdefval,isdimmaptargdefval.targetmemnum",
                qFilter.toArray());
        // Picks the target-lack entry for the replace-import dimension; without that entry nothing
        // is cleared for the pair.
        Optional<DynamicObject> tarLack = ISImportModeUtil.getTarLackDimDefEntry(tarLackDimMaps, dimensionNum);
        if (tarLack.isPresent()) {
        	// 目标缺失维度默认值
            Set<String> tarLackValues = tarLack.get().getDynamicObjectCollection("isdimmaptargdefval")
                                                .stream().map(t -> t.getString("targetmemnum"))
                                                .collect(Collectors.toSet());
            // 清除范围的维度(实体, 币别, 年, 期间, 流程)
            Map<String, Set<String>> dimMembers = new HashMap<>(16);
            dimMembers.put(DimEntityNumEnum.ENTITY.getNumber(), Sets.newHashSet(org.p2));
            dimMembers.put(DimEntityNumEnum.CURRENCY.getNumber(), Sets.newHashSet(cur.p2));
            dimMembers.put(DimEntityNumEnum.YEAR.getNumber(), Sets.newHashSet(year.p2));
            dimMembers.put(DimEntityNumEnum.PERIOD.getNumber(), Sets.newHashSet(period.p2));
            // A leaf org gets process EIRpt only, and a non-leaf org gets EIRpt and CSTE.
            IDNumberTreeNode orgNode = MemberReader.findMemberById(model.p1, "bcm_entitymembertree", org.p1);
            dimMembers.put(DimEntityNumEnum.PROCESS.getNumber(),
            		orgNode.isLeaf() ? Sets.newHashSet("EIRpt") : Sets.newHashSet("EIRpt","CSTE"));
            // 缺失维度默认值
            dimMembers.put(dimensionNum, tarLackValues);
            // 场景维度默认值
            Optional<DynamicObject> scenarioTarLack = ISImportModeUtil.getTarLackDimDefEntry(tarLackDimMaps, DimEntityNumEnum.SCENARIO.getNumber());
            if (scenarioTarLack.isPresent()) {
                Set<String> scenarioDefVal = scenarioTarLack.get()
                        .getDynamicObjectCollection("isdimmaptargdefval")
                        .stream().map(t -> t.getString("targetmemnum"))
                        .collect(Collectors.toSet());
                dimMembers.put(DimEntityNumEnum.SCENARIO.getNumber(), scenarioDefVal);
            }
            return dimMembers;
        }
        return null;

    }


    /**
     * 处理组织写入权限
     *
     * @param intEntity 入参实体
     */
    private static void handleOrgWritePermission(IntegrateEntity intEntity) {
        // When the model is in the set returned by getLimitedModelListByUser, all pairs are kept
        // without a check. Otherwise each pair's org id is tested against the entity members of
        // the model that the user may write.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(intEntity.getModel().p1)) {
            return;
        }
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
        /**
         * 存在无写权限的组织，那么该组织下方案执行记录需要采集失败，且需在执行日志里面记录原因
         */
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);
        // Entity dimension id of the model, used to fetch the ids of write-permitted entity
        // members.
        Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", intEntity.getModel().p1,
                DimEntityNumEnum.ENTITY.getNumber());
        Set<Long> writePermissionIds = MemberPermHelper.getWritePermissionIds("bcm_entitymembertree", orgDimId,
                intEntity.getModel().p1);
        // Pairs are copied into new Pair objects with the same ids and numbers, split between the
        // kept list and the rejected list.
        orgSchemePairs.forEach(p -> {
            if (writePermissionIds.contains(p.p1.p1)) {
                orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2),
                        Pair.onePair(p.p2.p1, p.p2.p2)));
            } else {
                orgSchemePairsNotNeed.add(
                        Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            }
        });
        // The entity now holds only permitted pairs. The rest are marked FAIL with the
        // no-write-permission message.
        intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed,
                ResManager.loadKDString("当前用户无此组织数据写入权限，无法进行操作。",
                        "IntegrateDispatcher2_0", "fi-bcm-business"));

    }

    /**
     * 如果期间管理开启
     *
     * @param intEntity 入参实体
     */
    private static void handlePeriodManager(IntegrateEntity intEntity) {
        // Filtering happens only when model parameter CM012 is on and the isEntryIntegrate custom
        // param is absent or false. Otherwise the pairs pass unchanged.
        boolean periodManage = ConfigServiceHelper.getBoolParam(intEntity.getModel().p1, "CM012");
        if (periodManage) {
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);
            // 仅非录入集成时校验数据期间状态
            if (intEntity.getCustomParam("isEntryIntegrate") == null
                    || !(Boolean) intEntity.getCustomParam("isEntryIntegrate")) {

                Set<String> orgnumberset = orgSchemePairs.stream().map(x -> x.p1.p2).collect(Collectors.toSet());
                Map<String, Boolean> dataStatusMap = PeriodSettingHelper.batchCheckPeriodStatus(intEntity.getModel().p1,
                        orgnumberset, intEntity.getScene().p1, intEntity.getYear().p1, intEntity.getPeriod().p1,
                        "datastatus");
                // A pair is kept when its org number has any entry in the map returned by
                // batchCheckPeriodStatus, whatever its Boolean value. Orgs missing from the map
                // fail with the period-not-open message.
                orgSchemePairs.forEach(p -> {
                    if (dataStatusMap.get(p.p1.p2) != null) {
                        orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2),
                                Pair.onePair(p.p2.p1, p.p2.p2)));
                    } else {
                        orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
                    }
                });
                //保留数据期间已开启的组织方案对
                intEntity.setOrgSchemePairs(orgSchemePairsNeed);
                writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed,
                        ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。",
                                "IntegrateDispatcher2_1", "fi-bcm-business"));
            }
        }
    }


    /**
     * 排除智能合并默认币流程已提交或已归档的组织
     *
     * @param intEntity 入参实体
     */
    private static void handleMergeECFlowstatusOfOrgs(IntegrateEntity intEntity) {
        // Orgs returned here lose their pairs, which are logged as failed. The lookup uses the org
        // ids from getOrgs, not ids taken from the pairs.
        Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(intEntity.getModel().p1,
                intEntity.getScene().p1, intEntity.getYear().p1, intEntity.getPeriod().p1,
                intEntity.getOrgs().toArray(new Long[0]));
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>();
        orgSchemePairs.forEach(p -> {
            //默认币流程已提交或已归档的组织不执行
            if(orgSet.contains(p.p1.p1)){
                orgSchemePairsNotNeed.add(
                        Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            }else{
                orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2),
                        Pair.onePair(p.p2.p1, p.p2.p2)));
            }
        });
        intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed,
                ResManager.loadKDString("当前组织报表的智能合并默认币流程已提交或已归档，不能执行采集。",
                        "IntegrateDispatcher2_2", "fi-bcm-business"));
    }

    /**
     * 不能执行的组织方案记为采集失败，并写入执行日志
     *
     * @param intEntity             入参实体
     * @param orgSchemePairsNotNeed 不能执行的组织方案对
     * @param errorMsg              错误信息
     */
    private static void writeNotNeedExecuteData(IntegrateEntity intEntity,
                                                List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed, String errorMsg) {
        // Does nothing for an empty list. Otherwise it loads the records for the entity's model,
        // year, period and currency with the rejected orgs and schemes. For each rejected pair it
        // creates a FAIL record or sets the existing one to FAIL, then writes one log per pair.
        if (orgSchemePairsNotNeed.size() > 0) {
            Set<Long> orgs = orgSchemePairsNotNeed.stream().map(x -> x.p1.p1).collect(Collectors.toSet());
            Set<Long> schemes = orgSchemePairsNotNeed.stream().map(x -> x.p2.p1).collect(Collectors.toSet());
            /**
             * 如果存在该执行记录，则更新处理
             */
            QFBuilder filters = new QFBuilder();
            // The filter uses the entity's request currency, so records under any other currency
            // are not touched.
            filters.add("model", "=", intEntity.getModel().p1);
            filters.add("fy", "=", intEntity.getYear().p1);
            filters.add("period", "=", intEntity.getPeriod().p1);
            filters.add("currency", "=", intEntity.getCurrency().p1);
            filters.add("scheme", "in", schemes);
            filters.add("org", "in", orgs);
            DynamicObject[] existRecs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
                    "id, org, scheme, collectstatus, modifydate, modifier, copyexe, paramjson, endtime",
                    filters.toArray());
            Map<String, DynamicObject> recSchemeMapping = new HashMap<>();
            Stream.of(existRecs).forEach(v -> {
                recSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v);
            });
            List<DynamicObject> newReclist = new ArrayList<>();
            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : orgSchemePairsNotNeed) {
                Pair<Long, String> schemePair = pair.p2;
                Pair<Long, String> org = pair.p1;

                // Index key is org number plus scheme number, as in the dispatch code.
                String schemeKey = org.p2 + schemePair.p2;
                DynamicObject recDyn = recSchemeMapping.get(schemeKey);
                // 新增record
                if (recDyn == null) {
                    DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
                    dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
                    dynaObj.set("model", intEntity.getModel().p1);
                    dynaObj.set("scheme", schemePair.p1);
                    dynaObj.set("org", org.p1);
                    dynaObj.set("scenario", intEntity.getScene().p1);
                    dynaObj.set("collectstatus", Integer.valueOf(CollectStatusEnum.FAIL.getValue()));
                    dynaObj.set("modifier", RequestContext.get().getUserId());
                    // Modify time and end time are both set to now, so a rejected record ends at
                    // the moment it is created.
                    dynaObj.set("modifydate", getCurrentDate());
                    dynaObj.set("endtime", getCurrentDate());
                    dynaObj.set("fy", intEntity.getYear().p1);
                    dynaObj.set("period", intEntity.getPeriod().p1);
                    dynaObj.set("currency", intEntity.getCurrency().p1);
                    dynaObj.set("paramjson", " ");
                    recDyn = dynaObj;
                    // New records are collected and saved together after the loop, so each new
                    // record's log row is saved before the record itself.
                    newReclist.add(dynaObj);
                } else {
                /**
                 * 已有执行记录，直接置为执行失败
                 */
                    recDyn.set("collectstatus", Integer.valueOf(CollectStatusEnum.FAIL.getValue()));
                    recDyn.set("modifydate", getCurrentDate());
                    recDyn.set("endtime", getCurrentDate());
                    recDyn.set("modifier", RequestContext.get().getUserId());
                }
                //写入相关组织的执行日志记录
                writeExecuteLogs(intEntity, recDyn, errorMsg);
            }
            // Both saves run after the loop. The second save covers every loaded record, including
            // any whose org and scheme matched the filter without forming a rejected pair; those
            // are saved as loaded.
            SaveServiceHelper.save(newReclist.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(recSchemeMapping.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 写入执行日志
     *
     * @param intEntity 入参实体
     * @param recDyn    执行record
     * @param errorMsg  错误信息
     */
    private static void writeExecuteLogs(IntegrateEntity intEntity, DynamicObject recDyn, String errorMsg) {
        // Builds and saves one FAIL log row for a single record. Model, year, period and currency
        // come from the entity; org and scheme come from the record, with the same _id fallback as
        // above.
        DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
        dyObj.set("id", GlobalIdUtil.genGlobalLongId());
        dyObj.set("model", intEntity.getModel().p1);
        dyObj.set("fy", intEntity.getYear().p1);
        dyObj.set("period", intEntity.getPeriod().p1);
        dyObj.set("currency", intEntity.getCurrency().p1);
        dyObj.set("org", Long.valueOf(recDyn.getLong("org_id") == 0L ? recDyn.getLong("org") : recDyn.getLong("org_id")));
        dyObj.set("scheme",
                Long.valueOf(recDyn.getLong("scheme_id") == 0L ? recDyn.getLong("scheme") : recDyn.getLong("scheme_id")));
        dyObj.set("dimmembers", " ");
        dyObj.set("datafrom", " ");
        dyObj.set("error", errorMsg);
        dyObj.set("result", " ");
        dyObj.set("collector", RequestContext.get().getUserId());
        dyObj.set("collectorstate", Integer.valueOf(CollectStatusEnum.FAIL.getValue()));
        dyObj.set("collecttime", TimeServiceHelper.now());
        dyObj.set("executerec", recDyn.getLong("id"));
        // isEntryIntegrate set to true marks the row as step B, manual entry; absent or false
        // gives step A.
        if (intEntity.getCustomParam("isEntryIntegrate") != null && (Boolean) intEntity.getCustomParam("isEntryIntegrate")) {
            //手工录入采集
            dyObj.set("step", "B");
        } else {
            dyObj.set("step", "A");
        }
        SaveServiceHelper.save(new DynamicObject[] {dyObj});
    }

    /**
     * 当前时间
     *
     * @return Date
     */
    private static Date getCurrentDate() {
        // Current time as a Date, taken from the local date-time through the system default zone
        // back to an instant.
        return Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 查询已有执行记录，并将本次组织方案对应的记录重置为就绪
     *
     * @param intEntity 参数实体
     */
    private static DynamicObject[] getExecuteLogs(IntegrateEntity intEntity, Long curId, Pair<Long, String> model, Pair<Long, String> fy, Pair<Long, String> period, Set<Long> orgs, Map<Long, DynamicObject> schemes) {
        // Loads the records for the model, year, period and currency whose org is in orgs and
        // whose scheme is among the loaded scheme ids. Only records whose org id and scheme id
        // both match one current pair are reset to READY, with modify and end times cleared, and
        // saved. The other records come back unchanged but are still part of the result.
        QFBuilder filters = new QFBuilder();
        filters.add("model", "=", model.p1);
        filters.add("fy", "=", fy.p1);
        filters.add("period", "=", period.p1);
        filters.add("currency", "=", curId);
        filters.add("scheme", "in", schemes.keySet());
        filters.add("org", "in", orgs);
        DynamicObject[] existLogs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
                "id, org, scheme, checkstatus, collectstatus, modifydate, modifier, copyexe, paramjson, endtime",
                filters.toArray());

        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<DynamicObject> needSave = new ArrayList<>(10);
        for (DynamicObject log : existLogs) {
            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : orgSchemePairs) {
                // Primitive ids are compared with unboxed pair ids, so this is a value comparison.
                if (log.getLong("org.id") == pair.p1.p1 && log.getLong("scheme.id") == pair.p2.p1) {
                    log.set("checkstatus", Integer.valueOf(CheckStatusEnum.READY.getValue()));
                    log.set("collectstatus", Integer.valueOf(CollectStatusEnum.READY.getValue()));
                    log.set("modifydate", null);
                    log.set("endtime", null);
                    log.set("modifier", RequestContext.get().getUserId());
                    needSave.add(log);
                }
            }
        }
        SaveServiceHelper.save(needSave.toArray(new DynamicObject[0]));
        return existLogs;
    }


    /*
        查询符合条件的执行记录(org, fy, period, currency, scheme)，
        非采集中的记录重置为就绪后保存.
     */
    public static DynamicObject[] getExecuteLogs(Pair<Long, String> currencyObj, Pair<Long, String> model, Pair<Long, String> fy, Pair<Long, String> period, Long orgs, List<Long> schemes) {
        // Single-org form. Every matching record not in ISCPROCESS is reset to READY, and all
        // loaded records are then saved, including those left in ISCPROCESS.
        QFBuilder filters = new QFBuilder();
        filters.add("model", "=", model.p1);
        filters.add("fy", "=", fy.p1);
        filters.add("period", "=", period.p1);
        filters.add("currency", "=", currencyObj.p1);
        filters.add("scheme", "in", schemes);
        filters.add("org", "=", orgs);
        DynamicObject[] existLogs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
                "id, org, scheme, checkstatus, collectstatus, modifydate, modifier, copyexe, paramjson, endtime",
                filters.toArray());

        for (DynamicObject log : existLogs) {
            //未在采集中的直接重置状态
            if (log.getInt("collectstatus") != CollectStatusEnum.ISCPROCESS.getValue()) {
                log.set("checkstatus", Integer.valueOf(CheckStatusEnum.READY.getValue()));
                log.set("collectstatus", Integer.valueOf(CollectStatusEnum.READY.getValue()));
                log.set("modifydate", null);
                log.set("endtime", null);
                log.set("modifier", RequestContext.get().getUserId());
            }
        }
        SaveServiceHelper.save(existLogs);
        return existLogs;
    }

    /**
     * 任务提交
     *
     * @return boolean
     */
    public static boolean submitTask(boolean isSync, Long orgId, DynamicObjectCollection col, Pair<Long, String> currencyObj, Pair<Long
            , String> model,
                                     Pair<Long, String> scene, Pair<Long, String> currency, Pair<Long, String> fy,
                                     Pair<Long, String> period,
                                     Set<Long> templateIds, Consumer<IIntegrateContext> consumer) {

        // 获取入参实体
        DynamicObject orgDyn = QueryServiceHelper
                .queryOne("bcm_entitymembertree", "id, number", QFilter.of("id = ? ", orgId).toArray());
        // The org pair is read by id from bcm_entitymembertree.
        Pair<Long, String> org = Pair.onePair(orgDyn.getLong("id"), orgDyn.getString("number"));
        // When currencyObj is EC or DC, the working currency becomes the org's own currency
        // member, found by number within the org's model. currencyObj itself still goes onto new
        // records and into the currency param.
        if ("EC".equals(currencyObj.p2) || "DC".equals(currencyObj.p2)) {
            DynamicObject currencyDynaByOrgId = getCurrencyDynaByOrgId(orgDyn.getLong("id"), "id, number");
            currency = Pair.onePair(currencyDynaByOrgId.getLong("id"), currencyDynaByOrgId.getString("number"));
        }
        Pair<Long, String> finalCurrency = currency;
        DynamicObject scheme;
        // 计算处理器
        List<Class<? extends AbstractIntegrateService>> integrateService;
        // 方案-所有处理器映射关系
        Map<DynamicObject, List<Class<? extends AbstractIntegrateService>>> schemeServicesMapping =
                new HashMap<>();
        // A one-element array, so that the lambda below can add to the total. The sum over all
        // schemes sizes the latch.
        int[] countService = {0};
        List<Long> schemeIds = new ArrayList<>();
        col.forEach(scheme1 -> {
            schemeIds.add(scheme1.getLong("id"));
            List<Class<? extends AbstractIntegrateService>> integrateService1 = getIntegrateService(scheme1);
            schemeServicesMapping.put(scheme1, integrateService1);
            countService[0] += integrateService1.size();
        });

        // 执行record
        DynamicObject[] existLogs = getExecuteLogs(currencyObj, model, fy, period, orgId, schemeIds);
        Map<String, DynamicObject> logSchemeMapping = new HashMap<>();
        Stream.of(existLogs).forEach(v -> {
            logSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v);
        });

        // 组装处理器个数key->value
        Map<String, Integer> schemeServices = new ConcurrentHashMap<>();
        Map<String, Integer> schemeServicesFail = new ConcurrentHashMap<>(3);
        Map<String, String> schemeServicesFailMsg = new ConcurrentHashMap<>(3);
        Map<String, Integer> insertCount = new ConcurrentHashMap<>(3);
        CountDownLatch downLatch = null;
        if (isSync) {
            downLatch = new CountDownLatch(countService[0]);
        }
        // Schemes are visited in HashMap order, which is unspecified, so the dispatch order
        // between schemes is not fixed.
        for (Map.Entry<DynamicObject, List<Class<? extends AbstractIntegrateService>>> entry :
                schemeServicesMapping.entrySet()) {
            scheme = entry.getKey();
            Pair<Long, String> schemePair = Pair.onePair(scheme.getLong("id"), scheme.getString("number"));
            integrateService = entry.getValue();

            String schemeKey = org.p2 + schemePair.p2;
            DynamicObject logDyn = logSchemeMapping.get(schemeKey);

            // 记录方案的处理器个数
            String serviceSchemeKey = schemeKey + currency.p2;
            Integer serviceNumb = schemeServices.get(serviceSchemeKey);
            if (serviceNumb == null) {
                schemeServices.put(serviceSchemeKey, integrateService.size());
            }
            // Fail counters start at zero with an empty message, once per key.
            schemeServicesFail.putIfAbsent(serviceSchemeKey + "fail", 0);
            schemeServicesFailMsg.putIfAbsent(serviceSchemeKey + "failMsg", "");

            // 新增record
            if (logDyn == null) {
                // A new record is not saved here. It reaches the services only through the log
                // param and is kept in the index for later schemes with the same key.
                DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
                dynaObj.set("model", model.p1);
                dynaObj.set("scheme", schemePair.p1);
                dynaObj.set("org", org.p1);
                dynaObj.set("scenario", scene.p1);
                dynaObj.set("checkstatus", Integer.valueOf(CheckStatusEnum.READY.getValue()));
                dynaObj.set("collectstatus", Integer.valueOf(CollectStatusEnum.READY.getValue()));
                dynaObj.set("modifier", RequestContext.get().getUserId());
                dynaObj.set("modifydate", new Date());
                dynaObj.set("endtime", null);
                dynaObj.set("fy", fy.p1);
                dynaObj.set("period", period.p1);
                dynaObj.set("currency", currencyObj.p1);
                dynaObj.set("paramjson", " ");
                logDyn = dynaObj;
                logSchemeMapping.put(schemeKey, dynaObj);
            }

            // The isscheme reference supplies the preset version and id params; when it is absent,
            // both are null.
            DynamicObject isSchemeSys = scheme.getDynamicObject("isscheme");
            for (Class<? extends AbstractIntegrateService> as : integrateService) {
                try {
                    // This context also carries the template ids. A failure is wrapped with
                    // ThrowableHelper.toString rather than the first-cause summary used in
                    // submitTask2.
                    IntegrateContext context =
                            new IntegrateContext(model, schemePair, finalCurrency, fy, period, org, templateIds);

                    // SYSTEM_VERSION 2.0 版本号，预置数据
                    context.putCustomParam("SYSTEM_VERSION", isSchemeSys == null ? null : isSchemeSys.getString("version"));
                    // SYSTEM_VERSION 2.0 预置数据ID
                    context.putCustomParam("SYSTEM_SSID", isSchemeSys == null ? null : isSchemeSys.getLong("id"));

                    context.putCustomParam("issrc", scheme.getString("issrc.number"));
                    context.putCustomParam("BalType", 5);
                    context.putCustomParam("currency", currencyObj);
                    context.putCustomParam("service", as.getConstructor(IIntegrateContext.class)
                            .newInstance(context));
                    context.putCustomParam("scene", scene);
                    context.putCustomParam("log", logDyn);
                    context.putCustomParam("servicenum", schemeServices);
                    context.putCustomParam("servicefailnum", schemeServicesFail);
                    context.putCustomParam("servicefailMsg", schemeServicesFailMsg);
                    context.putCustomParam("servicetotalnum", integrateService.size());
                    context.putCustomParam("insertCount", insertCount);
                    context.putCustomParam("consumer", consumer);
                    execute(context, downLatch);
                } catch (Exception e) {
                    // 调用外来异常捕获公共类
                    throw new KDBizException(ThrowableHelper.toString(e));
                }
            }
        }

        if (isSync) {
            try {
                // The synchronous wait here lasts at most 60 seconds. false means some services
                // were still running when it ended.
                return downLatch.await(60L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
        return true;
    }

    /**
     * 获取集成处理器
     *
     * @param schemeObj 方案
     */
    private static List<Class<? extends AbstractIntegrateService>> getIntegrateService(DynamicObject schemeObj) {
        // The MappingContext built from the scheme decides which service classes run for it.
        MappingContext context = new MappingContext(schemeObj);
        return context.getIntegrateService();
    }

    /**
     * 取币别编码通过组织
     *
     * @param orgId 组织id
     * @return DynamicObject
     */
    private static DynamicObject getCurrencyDynaByOrgId(Long orgId, String selectFields) {
        // Two lookups: first the org's currency number and model from the entity tree, then the
        // currency member with that number in the same model, returned with the requested fields.
        QFilter qFilter = new QFilter("id", "=", orgId);
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "currency.number, model",
                new QFilter[] {qFilter});
        QFilter filter1 = new QFilter("number", "=", org.getString("currency.number"));
        QFilter filter2 = new QFilter("model", "=", org.getLong("model"));
        DynamicObject currency = QueryServiceHelper.queryOne(
                "bcm_currencymembertree", selectFields, new QFilter[] {filter1, filter2});
        return currency;
    }

    /**
     * 采集指定编号的执行任务
     *
     * @param param 入参map
     * @return String
     */
    public static String submitTaskByExecute(Map<String, Object> param) {
        // Runs loadParam, whose consumer receives only records in ISCPROCESS, and for each record
        // re-submits its single scheme synchronously with no templates and no callback. Any
        // exception, including the ones loadParam throws for a missing number or no records, is
        // rethrown with a wrapped message. Otherwise the method returns success.
        try {
            loadParam(param, logDyn -> {
                // 获取入参实体
                DynamicObject orgDyn = logDyn.getDynamicObject("org");
                DynamicObject currencyDyn = logDyn.getDynamicObject("currency");
                DynamicObject periodDyn = logDyn.getDynamicObject("period");
                DynamicObject yearDyn = logDyn.getDynamicObject("fy");
                DynamicObject modelDyn = logDyn.getDynamicObject("model");
                DynamicObject sceneObj = logDyn.getDynamicObject("scenario");
                DynamicObject schemeDyn = logDyn.getDynamicObject("scheme");
                Pair<Long, String> orgPair = Pair.onePair(orgDyn.getLong("id"), orgDyn.getString("number"));
                Pair<Long, String> orginCurrencyPair = Pair.onePair(currencyDyn.getLong("id"),
                        currencyDyn.getString("number"));
                // The record's currency serves as both the request currency and the working
                // currency. submitTask replaces the working one when the number is EC or DC.
                Pair<Long, String> currencyPair = orginCurrencyPair;
                Pair<Long, String> periodPair = Pair.onePair(periodDyn.getLong("id"), periodDyn.getString("number"));
                Pair<Long, String> yearPair = Pair.onePair(yearDyn.getLong("id"), yearDyn.getString("number"));
                Pair<Long, String> modelPair = Pair.onePair(modelDyn.getLong("id"), modelDyn.getString("number"));
                Pair<Long, String> scene = Pair.onePair(sceneObj.getLong("id"), sceneObj.getString("number"));
                Long schemeId = schemeDyn.getLong("id");
                Set<Long> templates = new HashSet<>();
                // 方案组装
                DynamicObject[] schemes = BusinessDataServiceHelper.load(new Object[] {schemeId},
                        MetadataServiceHelper.getDataEntityType("bcm_isscheme"));
                DynamicObjectCollection schemeCollection = new DynamicObjectCollection();
                for (DynamicObject scheme1 : schemes) {
                    schemeCollection.add(scheme1);
                }
                if (logDyn.getInt("collectstatus") == CollectStatusEnum.ISCPROCESS.getValue()) {
                    submitTask(true, orgPair.p1, schemeCollection, orginCurrencyPair, modelPair, scene, currencyPair, yearPair,
                            periodPair, templates, null);
                } else if (logDyn.getInt("collectstatus") != CollectStatusEnum.SUCCESS.getValue()) {
                    logDyn.set("collectstatus", CollectStatusEnum.ISCFAIL);
                    SaveServiceHelper.save(new DynamicObject[] {logDyn});
                }
            });

            return "success";
        } catch (Exception e) {
            throw new KDBizException(String.format("convert Objct [%s] to json error!", e.getMessage()));
        }
    }

    /**
     * 执行采集参数加载
     *
     * @param param       参数map
     * @param exeConsumer 产出执行记录
     */
    private static void loadParam(Map<String, Object> param, Consumer<DynamicObject> exeConsumer) {
        // The execution number is the number field of the DynamicObject stored under data. An
        // empty number raises a KDBizException.
        String exeNumber = ((DynamicObject) param.get("data")).getString("number");
        if (StringUtils.isEmpty(exeNumber)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("微服务调用集成接口，参数[%s]中未定义",
                                    "IntegrateDispatcher2_3", "fi-bcm-business"),
                            "exeNumber"));
        }

        QFBuilder builder = new QFBuilder();
        // Records are matched by the number of their copyexe reference, so one number can select
        // several records.
        builder.add("copyexe.number", "=", exeNumber);
        DynamicObject[] dynaObjs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
                "collectstatus, model, fy, period, currency, scheme, org, scenario",
                builder.toArray());
        if (dynaObjs != null && dynaObjs.length > 0) {
            Stream.of(dynaObjs).forEach(dynaObj -> {
                CollectStatusEnum status = CollectStatusEnum.getEnum(dynaObj.getInt("collectstatus"));
                // Only ISCPROCESS records reach the consumer, and records in other statuses are
                // passed over. If no record matches at all, the else branch raises an exception.
                switch (status) {
                    case ISCPROCESS: {
                        exeConsumer.accept(dynaObj);
                        break;
                    }
                    default:
                        break;
                }
            });
        } else {
            // The message names IntegrationServiceHelper, the READY status and the execution
            // number.
            throw new KDBizException(String.format(ResManager
            		.loadKDString("%1$s:无采集状态为[%2$s]的集成方案数据采集执行记录%3$s",
                                    "IntegrateDispatcher2_4", "fi-bcm-business"),
                    IntegrationServiceHelper.class.getName(), CollectStatusEnum.READY.getName(), exeNumber));
        }
    }

    /* 返回结果 arg1= 1 为 表member  arg1= 2 为bcm_definedpropertyvalue*/
    public static Pair<Integer, Map<Object, DynamicObject>> getMember(DynamicObject dimObj, List<Long> membIds) {
        // Looks up the member ids in the dimension's member form, restricted to the dimension when
        // that form is the user-defined member tree. If nothing is found, it tries
        // bcm_definedpropertyvalue within the dimension and reports 2; otherwise it reports 1.
        // Results come from the cache with number and name, plus parentid for property values.
        QFilter qf = new QFilter("id", "in", membIds);
        String memberform = dimObj.getString("memberform");
        Long dimId = dimObj.getLong("id");
        boolean isUserDefine = "bcm_userdefinedmembertree".equalsIgnoreCase(memberform);
        Map<Object, DynamicObject> result =
                BusinessDataServiceHelper.loadFromCache(memberform, "number,name",
                        isUserDefine ? new QFilter[] {qf, new QFilter("dimension", "=", dimId)} : qf.toArray());
        if (result.isEmpty()) {
            result = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue",
                    "number,name,parentid", new QFilter[] {qf, new QFilter("dimension", "=", dimId)});
            return Pair.onePair(2, result);
        } else {
            return Pair.onePair(1, result);
        }
    }
}
