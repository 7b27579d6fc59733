/*
 * Carries audited adjustment entries of one journal type from a source period into the current
 * scene, year and period for the selected organizations, reusing the copy flow of the parent
 * class. The constructor finds the source year and period from the previous period or the
 * carry-forward map. It collects audited entries of those organizations there, drops any already
 * continued into the current period, and stores the remaining ids as the copy scope. excute takes
 * one mutex per organization, runs the inherited copy, and releases the locks in a finally block.
 * Each copy is tagged as a continuation of its source entry, and later runs use that tag to skip
 * it.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustContinueCheckValidator;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.encrypt.Encrypt;
import kd.fi.bcm.common.encrypt.EncryptFactory;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustContinueOperation extends AdjustCopyOperation {
    /**
     * One shared encoder turns the readable lock key into the key handed to the mutex service, so
     * request and release see the same value.
     */
    private static final Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");
    private final JournalTypeEnum journalType;
    /**
     * 前端选择的组织
     */
    private final Set<Long> selectOrgs;
    /**
     * Maps organization number to encoded lock key; batchRequestLocks fills it and excute's
     * finally block releases every value in it.
     */
    private final Map<String, String> orgNum2LockKeys = new HashMap<>(16);

    /**
     * 分录延续
     *
     * @param modelId 模型ID
     * @param tarScene 场景ID（当前场景）
     * @param tarYear 年ID（当前年）
     * @param tarPeriod 期间ID（当前期间）
     * @param selectOrgs 目标组织集合(勾选组织集合)
     * @param continueType 分录延续类型
     */
    public AdjustContinueOperation(Long modelId, Long tarScene, Long tarYear, Long tarPeriod,
                                   Set<Long> selectOrgs, JournalTypeEnum continueType) {
        // The parent gets an empty id list, which is filled in place below. resolveToContinueScope
        // reads tarScene, tarYear and tarPeriod, so those must already be loaded when it runs.
        // initializeOperationResult comes last so it sees the final scope.
        super(modelId, tarScene, tarYear, tarPeriod, new ArrayList<Long>(), true);
        this.journalType = continueType;
        this.selectOrgs = selectOrgs;
        // 根据方案和延续类型，获取符合的对象ID集合
        getPkids().addAll(resolveToContinueScope(continueType));
        initializeOperationResult();
    }


    @Override
    protected void initSrc2TarData(Long tarScene, Long tarYear, Long tarPeriod, List<Long> pkids) {
        //当前场景、年、期间
        this.tarScene = BusinessDataServiceHelper.loadSingleFromCache(tarScene,"bcm_scenemembertree");
        // Target members are loaded as full objects because their numbers feed the lock key and
        // their ids feed the queries.
        this.tarYear = BusinessDataServiceHelper.loadSingleFromCache(tarYear,"bcm_fymembertree");
        this.tarPeriod  = BusinessDataServiceHelper.loadSingleFromCache(tarPeriod,"bcm_periodmembertree");
        // 延续，源场景和当前场景是同一个场景
        this.srcScene = tarScene;
    }


    @Override
    public void excute() {
        try {
            // An empty scope fails before any lock is requested, and the finally block then
            // releases nothing because the map is still empty.
            if (getPkids().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("不存在可延续的分录。", "AdjustContinueOperation_2", "fi-bcm-business", new Object[0]));
            }
            batchRequestLocks();
            super.excute();
        } finally {
            String entityNumber = "bcm_rptadjust";
            String type = "adjustdata";
            // Runs on success, on validation failure and on lock conflict, so every key put into
            // the map is released.
            MutexServiceHelper.batchRelease(new ArrayList<>(orgNum2LockKeys.values()), entityNumber, type);
        }
    }

    private void batchRequestLocks() {
        // 按所选组织生成锁key，校验互斥
        for (Long selectOrg : selectOrgs) {
            IDNumberTreeNode memNode = MemberReader.findEntityMemberById(getModelNum(), selectOrg);
            // Organizations unknown to the member cache are skipped, and two ids with the same
            // number share one key.
            if (IDNumberTreeNode.NotFoundTreeNode != memNode && !orgNum2LockKeys.containsKey(memNode.getNumber())) {
                // The key joins model, scene, year, period, organization number and operation
                // name, so year and period continuation of the same organization lock separately.
                String tempLockKey = String.format("%s%s%s%s%s%s", getModelNum(), tarScene.getString("number"), tarYear.getString("number"), tarPeriod.getString("number"), memNode.getNumber(), getOperationType().getName());
                orgNum2LockKeys.put(memNode.getNumber(), encrypt.ecode(tempLockKey));
            }
        }
        String entityNumber = "bcm_rptadjust";
        String type = "adjustdata";
        // 返回的Map的key为传入锁keys，value为获取锁的结果
        Map<String, Boolean> mutexMap = MutexServiceHelper.batchRequest(Sets.newHashSet(orgNum2LockKeys.values()), entityNumber, type);
        // 返回受影响的组织（没拿到锁的）
        Set<String> errorOrgSet = new HashSet<>(selectOrgs.size());
        orgNum2LockKeys.forEach((orgNum, lockKey) -> {
            // A key missing from the service's answer counts as acquired; only an explicit false
            // marks the organization as blocked.
            if (!mutexMap.getOrDefault(lockKey, Boolean.TRUE)) {
                errorOrgSet.add(orgNum);
            }
        });

        if (errorOrgSet.size() > 0) {
            // The message lists the organization numbers that did not get a lock.
            throw new KDBizException(String.format(ResManager.loadKDString("当期%s组织正在被延续，请等待其他进程执行完在操作。", "AdjustContinueOperation_1", "fi-bcm-business", new Object[0]), errorOrgSet));
        }
    }


    /**
     * 方法：resolveToContinueScope()
     * 含义：根据方案和延续类型，获取符合的对象ID集合
     * 返回：List<Long> (调整分录ID列表)
     * 逻辑：根据方案和延续类型，获取符合的对象ID集合
     */
    private List<Long> resolveToContinueScope(JournalTypeEnum continueType) {
        // Source year and period land in the inherited srcYear and srcPeriod fields, which the
        // copy step reads later.
        Pair<Long, Long> carryYearPeriodSet;
        //需要校验是否存在跨年结转
        if (JournalTypeEnum.PERIOD == continueType) {
            //判断选中期间是否为当前会计年度下的第一个期间
            if (PeriodUtils.isFirstPeriod(getModelNum(), tarPeriod.getString("number"))) {
                //获取结转配置对应的数据
                carryYearPeriodSet = getCarryYearPeriodSet(getModelId(), tarScene.getLong("id"), tarYear.getLong("id"), tarPeriod.getLong("id"));
                //通过结转配置设置結轉年和期间id
                srcYear = carryYearPeriodSet.p1;
                // In the first period of a year the previous period is in the prior year, so the
                // carry-forward map decides the source instead of simple stepping.
                srcPeriod = carryYearPeriodSet.p2;
            } else {
                //获取选中期间对应的上一期间及其所在年
                String[] yearAndPeriod = PeriodUtils.getLastPeriodIncludeYear(getModelNum(), tarYear.getString("number"), tarPeriod.getString("number"), true);
                //通过上一期及其所在年设置結轉年和期间id
                srcYear = MemberReader.findFyMemberByNum(getModelNum(), yearAndPeriod[0]).getId();
                // Example: a target of period 05 resolves to period 04 of the returned year, found
                // by number and then turned into member ids.
                srcPeriod = MemberReader.findPeriodMemberByNum(getModelNum(), yearAndPeriod[1]).getId();
            }
        } else {
            //获取结转配置对应的数据
            carryYearPeriodSet = getCarryYearPeriodSet(getModelId(), tarScene.getLong("id"), tarYear.getLong("id"), tarPeriod.getLong("id"));
            srcYear = carryYearPeriodSet.p1;
            // Any type other than PERIOD always takes its source from the carry-forward map, even
            // when the target is not a first period.
            srcPeriod = carryYearPeriodSet.p2;
        }

        // 1.2 租户+模型+来源场景+来源年+来源期间+过滤条件（分录类型等于当前选择）-> Map<OrgId, Set<AdjustId>>（可延续）
        Set<Object> toContinueAdjustIds = new HashSet<>(16);
        QFilter qf = new QFilter("adjust.journaltype", "=", continueType.getKey()).and("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status());
        // Only audited entries of the chosen journal type are collected for the selected
        // organizations. Ids from all organizations are merged into one set, so duplicates
        // collapse.
        Map<Long, Set<Object>> continuedEntryMap = AdjustmentServiceHelper.collectAdjust(getModelId(), tarScene.getLong("id"), srcYear, srcPeriod, selectOrgs, qf);
        continuedEntryMap.values().forEach(toContinueAdjustIds::addAll);

        //2. 去掉延续过，按自动产生的联查分录
        if (toContinueAdjustIds.size() > 0) {
            // 2.2 当前场景年期条件+延续来源（来源类型）过滤条件
            QFilter currQF = new QFilter("sourcetype", "=", Integer.toString(ElimRptAdjSourceTypeEnum.CONTINUE.getValue()));
            currQF.and("model", "=", getModelId());
            currQF.and("scenario", "=", tarScene.getLong("id"));
            currQF.and("year", "=", tarYear.getLong("id"));
            currQF.and("period", "=", tarPeriod.getLong("id"));
            // Entries created by earlier continuations into this same target period point back
            // through extend.id; removing those ids keeps one entry from being continued twice.
            DynamicObjectCollection adjustDys = QueryServiceHelper.query("bcm_rptadjust", "extend.id", currQF.toArray());
            adjustDys.forEach(adjustDy -> {
                toContinueAdjustIds.remove(adjustDy.getLong("extend.id"));
            });
        }
        // The set holds untyped ids, so each is converted to Long for the parent's list.
        return toContinueAdjustIds.stream().map(LongUtil::toLong).collect(Collectors.toList());
    }

    /**
     * 根据模型id、合并场景id、合并年度id ,合并期间id获取结转的来源year、period
     *
     * @return Pair(结转期初年度，期间)
     */
    private Pair<Long, Long> getCarryYearPeriodSet(long modelId, long scenarioId, long currentYearId, long currentPeriodId) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("scenario", "=", scenarioId);
        builder.add("year", "=", currentYearId);
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_carrymap",
                "id,model,scenario,year,entryentity,entryentity.curyear,entryentity.curperiod,entryentity.lastyear,entryentity.lastperiod", builder.toArray());
        // Loads the carry map for model, scene and target year, then takes the first entry whose
        // current year and period both match the target.
        if (dyn != null) {
            DynamicObjectCollection dynamicObjectCollection = dyn.getDynamicObjectCollection("entryentity");
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    DynamicObject curYear = dynamicObject.getDynamicObject("curyear");
                    DynamicObject curPeriod = dynamicObject.getDynamicObject("curperiod");

                    if (curYear != null && curPeriod != null
                            && curYear.getLong("id") == currentYearId
                            && curPeriod.getLong("id") == currentPeriodId) {
                        return Pair.onePair(DynUtils.getBaseId(dynamicObject, "lastyear"), DynUtils.getBaseId(dynamicObject, "lastperiod"));
                    }
                }
            }
        }
        // With no map or no matching entry the pair is (0, 0), and those zero ids are passed on as
        // the source year and period.
        return Pair.onePair(0L, 0L);
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        // Target year and period are put into the validator context so validators can read them.
        e.getCtx().addUserObject("tarYear", tarYear.getLong("id"));
        e.getCtx().addUserObject("tarPeriod", tarPeriod.getLong("id"));
        // 实现 '权限校验'
        e.addValidator(new AdjustCheckPermValidator());
        //实现 '维度过滤校验'
        e.addOnlyWarningValidator(new AdjustCheckDimMemValidator());
        //实现 '数据网格校验'
        e.addOnlyWarningValidator(new AdjustCheckDataNotNullValidator());
        // 实现 '当前分录属性校验'
        e.addValidator(new AdjustContinueCheckValidator());
    }

    @Override
    protected void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim) {
        // 标记为延续生成的分录
        newElim.set("iscontinuous", 1);
        // The extend link and the CONTINUE source type are what resolveToContinueScope filters on,
        // so changing either breaks duplicate detection.
        newElim.set("extend", adjustDy);
        newElim.set("extendfrom", adjustDy.getString("number"));// 记录延续自哪个分录
        newElim.set("sourcetype", ElimRptAdjSourceTypeEnum.CONTINUE.getValue());
        // Model parameter CM032 decides whether the copy is marked as an automatically created
        // linked entry or as a common one.
        boolean cm032 = ConfigServiceHelper.getBoolParam(getModelId(), "CM032");
        if (cm032) {
            newElim.set("linkcreatetype", AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
        } else {
            newElim.set("linkcreatetype", AdjustLinkCreateEnum.COMMONADJUST.getStatus());
        }
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        // Any type other than YEAR maps to period continuation; the name also becomes part of the
        // lock key.
        return journalType == JournalTypeEnum.YEAR ? AdjustOperTypeEnum.YEARCONTINUEOPERATION : AdjustOperTypeEnum.PERIODCONTINUEOPERATION;
    }
}
