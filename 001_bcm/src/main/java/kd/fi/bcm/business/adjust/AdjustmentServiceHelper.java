/*
 * Static helpers for consolidation adjustment headers (bcm_rptadjust) and their entry rows
 * (bcm_rptadjustdata). They cover per-user default dimension values, archive checks by
 * organization, loss-carry scheme lookup, debit/credit balance checks, duplicate number checks,
 * linkage source status checks, mutex locks and several bulk SQL updates. The class holds no
 * per-call state. Shared data lives in static lists filled once in the static block, and in
 * ThreadCache entries keyed by model, user or permission class, so repeated calls in one thread
 * reuse query results. Writers that use direct SQL then clear the cache of the touched entity so
 * later loads see the new rows. Locks come in pairs: keys returned by requestMutex are the ones
 * batchRelease must later free.
 */
package kd.fi.bcm.business.adjust;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.exception.CvtExchangeException;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public class AdjustmentServiceHelper {
    public static final String ENTRYROWTYPE_CURR_DIFF = "1";//本币差异行
    public static final String ENTRYROWTYPE_RATE_DIFF = "2";//汇率差异行
    public static final String ENTRYROWTYPE = "entryrowtype";//分录行数据类型
    public static final String ENTRYSOURCE = "entrysource";//数据来源
    public static final String errorcode_illegal_entry_org = "illegal_entry_org";
    /**
     * Header entrysource values that mark a linkage-created adjustment, filled in the static block
     * below.
     */
    protected static final List<String> linkAdjustSource = new ArrayList(2);
    /**
     * System dimension numbers that getLossCarrySchemes keeps even though they are system
     * dimensions; every other system dimension is left out of loss-carry schemes.
     */
    protected static final List<String> lossSchemeSysDim = new ArrayList(3);
    /**
     * Entry source codes, held as Integers and handed out through getAutoSource; the list is built
     * in the static block.
     */
    protected static final List<Integer> autoSource = new ArrayList(5);
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(AdjustmentServiceHelper.class);

    static {
        linkAdjustSource.add(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue());
        linkAdjustSource.add(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
        lossSchemeSysDim.add("Account");
        lossSchemeSysDim.add("MultiGAAP");
        lossSchemeSysDim.add("ChangeType");
        autoSource.add(Integer.valueOf(EntrySourceEnum.CHECKLINKAGECREATE.getValue()));
        autoSource.add(Integer.valueOf(EntrySourceEnum.INVAUTOCREATE.getValue()));
        autoSource.add(Integer.valueOf(EntrySourceEnum.CHECKAUTOCREATE.getValue()));
        autoSource.add(Integer.valueOf(EntrySourceEnum.RULECREATE.getValue()));
        autoSource.add(Integer.valueOf(EntrySourceEnum.CHECKLINKAGECREATE.getValue()));
    }


    /**
     * Returns the shared static list itself, not a copy, so a change made by any caller is seen by
     * every later caller and by getLossCarrySchemes.
     */
    public static List<String> getLossSchemeSysDim() {
        return lossSchemeSysDim;
    }

    /**
     * Also hands out the shared instance rather than a copy.
     */
    public static List<Integer> getAutoSource() {
        return autoSource;
    }

    /**
     * 同步保存到MDD的回调处理
     *
     * @param operationResult
     * @param pks
     * @param isAudit
     * @param type
     */
    public static OperationResult sycToMDD(OperationResult operationResult, List<Long> pks, boolean isAudit, AdjustTypeEnum type) {
        // Delegates with isNeedMonitorDataStatus set to true.
        return sycToMDD(operationResult, pks, isAudit, type, true);
    }

    /**
     * Reads model, scenario, year and period from a single header among pks (queryOne) and syncs
     * all pks to MDD under that one context, so the pks passed in should share one model,
     * scenario, year and period. Nothing is synced for a null or empty list or when no header
     * matches; the given operationResult is returned as it came in.
     */
    @SDKMark(description = "")
    public static OperationResult sycToMDD(OperationResult operationResult, List<Long> pks, boolean isAudit, AdjustTypeEnum type, boolean isNeedMonitorDataStatus) {
        if (pks != null && pks.size() > 0) {
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_rptadjust", "year.id,period.id,scenario.id,model.id", new QFilter[]{new QFilter("id", "in", pks)});
            if (dy != null)
                AdjustCheckServiceHelper.doSysToMdd(dy.getLong("model.id"), dy.getLong("scenario.id"), dy.getLong("year.id"),
                        dy.getLong("period.id"), pks, isAudit);
        }
        return operationResult;
    }

    /**
     * @param modelId    : ID-模型
     * @param dimNum     : number-维度
     * @param permClassId: permClassId-分录权限分类
     * @return Pair<Boolean, String>: Boolean-可使用默认值的标志，String: 成员ID-默认值, 非默认维度:'0'
     */
    public static Pair<Boolean, String> getUserDefineDimSet(long modelId, String dimNum, Object permClassId) {
        // Looks up one dimension in the per-user map built below; returns null when the model has
        // no dimension with that number.
        return getUserDefineDimSet(modelId, permClassId).get(dimNum);
    }

    /**
     * Builds a map from dimension number to (usable flag, member id string), once per thread for
     * each model, user and permission class. Precedence per dimension is a default the user saved
     * for bcm_adjustoffset_entry, then the dimension's hidden default item, then "0". A chosen
     * member the user has no permission on is replaced by "0", so "0" means no usable default.
     * Only the hidden-default branch can carry a TRUE flag, since the other branches build FALSE
     * pairs.
     */
    public static Map<String, Pair<Boolean, String>> getUserDefineDimSet(long modelId, Object permClassId) {
        long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
        // User and, when given, permission class go into the key because both the saved defaults
        // and the permission filter below depend on them; a null permClassId gives a shorter key
        // distinct from any class-specific one.
        String cacheKey = String.format("getUserDefineDimSet_%s_%s", modelId, userId);
        if(permClassId !=null){
            cacheKey=cacheKey.concat("_").concat(permClassId.toString());
        }
        return ThreadCache.get(cacheKey, () -> {
            Map<String, Pair<Boolean, String>> userDefineDimMap = new HashMap<>(16);
            SchemeContext sctx = new SchemeContext(modelId);
            Map<Long, Pair<Boolean, String>> hideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(modelId);
            Map<String, DynamicObject> defaultValueMap = QueryDimensionServiceHelper.getDefaultValue(modelId,
                    "bcm_adjustoffset_entry", permClassId == null ? null : permClassId.toString(), userId)
                    .stream().collect(Collectors.toMap(p -> p.getString("dimension"), p -> p, (v1, v2) -> v2));
            sctx.getDimensions().forEach(dim -> {
                // Member ids the current user may not access in this dimension; every candidate
                // default below is checked against this set.
                Set<Long> noPermissionIds = MemberPermHelper.getNoPermissionIds(DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()),
                        MemberReader.getDimensionIdByNum(modelId, dim.getNumber()), modelId);
                if (defaultValueMap.containsKey(dim.getNumber())) {
                    long memId = defaultValueMap.get(dim.getNumber()).getLong("defaultvalueid");
                    if (!noPermissionIds.contains(memId)) {
                        userDefineDimMap.put(dim.getNumber(), Pair.onePair(Boolean.FALSE, Long.toString(memId)));
                    } else {
                        userDefineDimMap.put(dim.getNumber(), Pair.onePair(Boolean.FALSE, "0"));
                    }
                } else {
                    if (hideDefaultMap.containsKey(dim.getId())) {
                        Pair<Boolean, String> memPair = hideDefaultMap.get(dim.getId());
                        // The hidden default's member id is held as a String and parsed here, so
                        // it must be numeric.
                        if (!noPermissionIds.contains(Long.parseLong(memPair.p2))) {
                            userDefineDimMap.put(dim.getNumber(), memPair);
                        } else {
                            userDefineDimMap.put(dim.getNumber(), Pair.onePair(Boolean.FALSE, "0"));
                        }
                    } else {
                        userDefineDimMap.put(dim.getNumber(), Pair.onePair(Boolean.FALSE, "0"));
                    }
                }
            });
            return userDefineDimMap;
        });
    }

    /**
     * 获取对应关联主体归档状态
     *
     * @param modelid
     * @param scene
     * @param year
     * @param period
     * @param adjustdatas
     * @return Key: Id-调整单ID,value: flag-归档状态
     */
    public static Map<Long, Boolean> checkArchiveEntrystatus(Long modelid, Long scene, Long year, Long period, DynamicObject[] adjustdatas) {
        // Each entry row maps to one organization. For a relation process this is the merge
        // organization, or the header's entity when merge is empty; otherwise it is the row's own
        // entity. Ids are gathered first so archive status is fetched in one batch call.
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject adjustdata : adjustdatas) {
            if (OrgRelaProcessMembPool.isRelaProcess(adjustdata.getString("adjust.process"))) {
                if (adjustdata.getLong("merge.id") == 0) {
                    orgIds.add(adjustdata.getLong("adjust.entity.id"));
                } else {
                    orgIds.add(adjustdata.getLong("merge.id"));
                }
            } else {
                orgIds.add(adjustdata.getLong("entity.id"));
            }
        }
        // Id 0 stands for an empty reference and is removed before the status lookup.
        orgIds.remove(0L);
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelid, orgIds, scene, year, period);
        Map<Long, Boolean> resultMap = new HashMap<>(16);
        for (DynamicObject adjustdata : adjustdatas) {
            boolean isOpen = true;
            // Same organization choice as the first loop, so every lookup key here was included in
            // the batch.
            long entity = OrgRelaProcessMembPool.isRelaProcess(adjustdata.getString("adjust.process")) ? adjustdata.getLong("merge.id") : adjustdata.getLong("entity.id");
            if (entity == 0 && OrgRelaProcessMembPool.isRelaProcess(adjustdata.getString("adjust.process"))) {
                entity = adjustdata.getLong("adjust.entity.id");
            }
            // A null status map or a missing status for the organization counts as open.
            if (mcStatusMap != null && mcStatusMap.get(entity) != null && mcStatusMap.get(entity).getArchive().isArchive()) {
                isOpen = false;
            }
            // Rows are folded per header, and once any row of a header maps to an archived
            // organization the header stays false. Example: row A (open) stores true; row B
            // (archived) overwrites it with false. A later open row C is skipped because the
            // stored value is already false.
            if (resultMap.getOrDefault(adjustdata.getLong("adjust.id"), Boolean.TRUE)) {
                resultMap.put(adjustdata.getLong("adjust.id"), isOpen);
            }
        }
        return resultMap;
    }


    /**
     * 变更以前年度对应科目
     *
     * @param dimComb
     * @param lossCarrySchemes
     * @param newdata
     */
    public static void changeCarryYearAdjustElim(Map<String, String> dimComb, List<LossCarryScheme> lossCarrySchemes, DynamicObject newdata) {
        // dimComb must be keyed by field-mapped names, because the search runs with byfieldMap
        // true. On a match, each non-null after-scope member is written onto newdata under its
        // dimension's mapped field; with no match newdata is left unchanged.
        LossCarryScheme selectlossCarryScheme = (LossCarryScheme) searchSchemeByDimComb(dimComb, lossCarrySchemes, true);
        if (selectlossCarryScheme != null)
            selectlossCarryScheme.getAfterDimenSopeInfo().forEach((dim, dimdy) -> {
                if (dimdy != null) {
                    newdata.set(dim.getFieldmapped(), dimdy);
                }
            });
    }

    /**
     * 根据维度组合查找符合的方案
     * 未考虑方案允许多次对同一个维度赋值，且有冲突时的情况
     *
     * @param dimComb
     * @param schemes
     * @param byfieldMap   区分dimension和fieldmapped
     * @return
     */
    public static AbstractScheme searchSchemeByDimComb(Map<String, String> dimComb, List<? extends AbstractScheme> schemes, boolean byfieldMap) {
        // Schemes are tried in list order and the first one selected is returned. Within a scheme,
        // dimensions with a null or empty scope, and dimensions absent from dimComb, are skipped.
        // A value inside the scope selects the scheme tentatively; a value outside it clears the
        // choice and abandons that scheme. Example: scopes Account {A1} and Entity {E1} with
        // Account=A1, Entity=E2 reject the scheme; Account=A1 alone selects it. A scheme none of
        // whose populated dimensions appear in dimComb is never chosen.
        AbstractScheme selectlossCarryScheme = null;
        for (AbstractScheme lossCarryScheme : schemes) {
            Map<Dimension, DimensionScope> lossCarryDetails = lossCarryScheme.getSchemeDetails();
            for (Map.Entry<Dimension, DimensionScope> dim : lossCarryDetails.entrySet()) {
                // byfieldMap picks which name the dimComb keys are compared against: the mapped
                // field name or the dimension number.
                String dimnumber = byfieldMap ? dim.getKey().getFieldmapped() : dim.getKey().getNumber();
                DimensionScope dimensionScope = dim.getValue();
                if (dimensionScope == null || dimensionScope.isEmpty()) {
                    continue;
                }
                if (dimComb.get(dimnumber) != null && dimensionScope.contains(dimComb.get(dimnumber))) {
                    selectlossCarryScheme = lossCarryScheme;
                } else if (dimComb.get(dimnumber) != null && !dimensionScope.contains(dimComb.get(dimnumber))) {
                    // 对应维度成员对应不上才会不进行结转
                    selectlossCarryScheme = null;
                    break;
                }
            }
            if (selectlossCarryScheme != null)
                break;
        }
        return selectlossCarryScheme;
    }


    /**
     * 设置以前年度对应科目
     *
     * @param modelid
     */
    public static List<LossCarryScheme> getOverYearCopyConfig(long modelid) {
        // Builds a fresh SchemeContext for the model; the scheme list itself comes from the thread
        // cache.
        return getLossCarrySchemes(new SchemeContext(modelid));
    }

    public static List<LossCarryScheme> getLossCarrySchemes(SchemeContext sctx) {
        // Cached per model for the current thread, so schemes saved later in the same thread are
        // not seen by these calls.
        return ThreadCache.get("getLossCarrySchemes" + sctx.getModel(), () -> {
            QFBuilder qf = new QFBuilder("model", "=", sctx.getModel());
            // Every field of bcm_annualaccount is loaded, ordered by dseq ascending; that order is
            // the priority searchSchemeByDimComb follows when several schemes could match.
            DynamicObject[] configObjs = BusinessDataServiceHelper.load("bcm_annualaccount", String.join(",", EntityMetadataCache.getDataEntityType("bcm_annualaccount").getAllFields().keySet()), qf.toArray(), "dseq asc");
            //获取系统维度，按方案处理
            Map<Long, Dimension> dimensionMap = sctx.getDimensions().stream().filter(p -> !p.isIssys() || lossSchemeSysDim.contains(p.getNumber())).collect(Collectors.toMap(p -> p.getId(), p -> p));
            return Arrays.stream(configObjs).map(configObj -> new LossCarryScheme(configObj, dimensionMap)).collect(Collectors.toList());
        });
    }

    /**
     * Returns true when the amount fits: at most 20 decimal places and at most 15 digits before
     * the point. Example: 1234.567 has scale 3 and precision 7, giving 4 integer digits and true;
     * 16 integer digits give false. A negative scale adds to the integer count: 1E+3 has precision
     * 1 and scale -3, so 1 - (-3) = 4.
     */
    public static boolean checkAmountOutOfRange(BigDecimal amount) {
        int scale = amount.scale();
        int precision = amount.precision() - amount.scale();
        return scale <= 20 && precision <= 15;
    }

    /**
     * 更新方案并同步修改写入值到分录
     *
     * @param modelId
     * @param dimensionId
     * @param fieldmapped
     * @param defaultValue
     * @return
     */
    public static boolean updateAdjust2AddDim(long modelId, long dimensionId, String fieldmapped, long defaultValue) {
        // Every header id of the model, with no row limit.
        List<Object> adjustIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", new QFilter("model", "=", modelId).toArray(), null, -1);
        if (adjustIds.size() > 0) {
            List<Object[]> paramsList = new ArrayList<>();
            StringBuilder sycSql = new StringBuilder();
            // One new row per header records the added dimension with its default member; each row
            // id comes from the global id generator.
            sycSql.append("insert into t_bcm_rptadjustcomdim (FENTRYID,fid,FDimensionID,FMemberid) VALUES (?,?,?,?)");
            //分批次执行
            try (TXHandle tx = TX.required()) {
                try {
                    // Ids are split into batches by groupList, and each batch becomes one
                    // executeBatch call. paramsList is reused and cleared per batch, which relies
                    // on forEach running the batches one after another.
                    AdjustOperationThreadHelper.groupList(adjustIds, true).values().forEach(idList -> {
                        paramsList.clear();
                        for (Object id : idList) {
                            Object[] param = new Object[4];
                            param[0] = GlobalIdUtil.genGlobalLongId();
                            param[1] = id;
                            param[2] = dimensionId;
                            param[3] = defaultValue;
                            paramsList.add(param);
                        }
                        DB.executeBatch(BCMConstant.DBROUTE, sycSql.toString(), paramsList);
                    });
                    // The column name is the letter F plus fieldmapped, so fieldmapped must name a
                    // real column of t_bcm_rptadjustdata; every data row of the model gets
                    // defaultValue in that column.
                    String sql = String.format("update t_bcm_rptadjustdata SET %s = ? WHERE fmodelid = ?", "F" + fieldmapped);
                    DB.update(BCMConstant.DBROUTE, sql, new Object[]{defaultValue, modelId});
                    // The SQL writes go around the entity layer, so both entity caches are cleared
                    // to keep later loads from returning stale rows.
                    SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
                    SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(ThrowableHelper.toString(e));
                }
            }
        }
        // Reached only when nothing threw; a model without headers returns true without touching
        // the database.
        return true;
    }

    /**
     * 校验其平衡性
     * 如果分录组内科目或组织金额不平衡，则返回false
     *
     * @param model
     * @param balanceType
     * @param adjustDatas
     * @return
     */
    public static boolean checkAdjustDataBalance(long model, String balanceType, List<DynamicObject> adjustDatas, long cvtbeforecurrency, boolean isMultipleCurrency) {
        boolean isBalance = true;
        // Balance type "2" skips the check and reports balanced; any other value groups the rows
        // and checks each group.
        if (!"2".equals(balanceType)) {
            //获取(非)组内借贷平衡
            Map<String, Collection<DynamicObject>> balanceGroup = balanceGroupBy(balanceType, adjustDatas);
            isBalance = checkAllGroupBalance(model, balanceGroup, cvtbeforecurrency, isMultipleCurrency);
        }
        return isBalance;
    }

    //取默认货币分录，排除差异行和联动数据，按组别或组织分组
    private static Map<String, Collection<DynamicObject>> balanceGroupBy(String balanceType, List<DynamicObject> adjustDatas) {
        // The multimap collects rows per key; its map view, one collection per group, is the
        // result.
        HashMultimap<String, DynamicObject> group = HashMultimap.create();
        // Only default-currency rows count. Difference rows (per AdjustConvertUtil's test on
        // entryrowtype) and linkage rows are left out of the totals.
        adjustDatas.stream().filter(p -> p.getBoolean("isdefaultcurrency")
                && !AdjustConvertUtil.getDiffTest().test(p.getInt(AdjustmentServiceHelper.ENTRYROWTYPE))
                && !LinkageMappingServiceHelper.isLinkEntry(p)).forEach(entry -> {
            String key;
            // Type "1" groups by group number, and any other type that reaches here groups by
            // entity number. Rows with no group number or entity share one fallback bucket, so
            // they must balance together.
            if ("1".equals(balanceType)) {
                key = entry.getString("groupnum");
                if (StringUtils.isEmpty(key)) {
                    key = "noGroupNum";
                }
            } else {
                key = entry.getString("entity.number");
                if (StringUtils.isEmpty(key)) {
                    key = "noOrgNum";
                }
            }
            group.put(key, entry);
        });
        return group.asMap();
    }

    private static boolean checkAllGroupBalance(long model, Map<String, Collection<DynamicObject>> balanceGroup, long cvtbeforecurrency, boolean isMultipleCurrency) {
        // Single-currency means the header is not multi-currency and has no pre-conversion
        // currency (0). In that case debit and credit are summed; otherwise cvtbeforedebit and
        // cvtbeforecredit are summed.
        boolean isSingleCurrency = !isMultipleCurrency && cvtbeforecurrency == 0l;
        // Allowed difference per group, read from the model's configuration.
        BigDecimal configBalance = ConfigServiceHelper.getAdjustBalance(model);

        for (Collection<DynamicObject> group : balanceGroup.values()) {
            BigDecimal debtor = BigDecimal.ZERO, lender = BigDecimal.ZERO;
            for (DynamicObject entry : group) {
                debtor = debtor.add(entry.getBigDecimal(isSingleCurrency ? "debit" : "cvtbeforedebit"));
                lender = lender.add(entry.getBigDecimal(isSingleCurrency ? "credit" : "cvtbeforecredit"));
            }
            // A group fails only when |debit - credit| exceeds the tolerance. Example: debit
            // 100.00, credit 99.99 and tolerance 0.01 give 0.01, not greater, so the group passes;
            // credit 99.98 fails. The first failing group ends the check, and an empty map returns
            // true.
            if (debtor.subtract(lender).abs().compareTo(configBalance) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取默认汇率科目
     *
     * @param model
     * @return
     */
    public static String getDefaultCvtRate(long model) {
        // The result is the fixed number EntryExchangeRate for any model.
        return "EntryExchangeRate";
    }


    /**
     * 默认汇率科目不存在且外币属性也是否，需要把默认汇率挑出来
     */
    public static void updateDefaultCvtRate(List<Object> modelIds) {
        // Works on the bcm route. modelIds is modified in place, so the caller's list loses every
        // model that already has an exchange change-type.
        DBRoute dbRoute = new DBRoute("bcm");
        // Models whose change-type structure already has fisexchange = '1' are removed from the
        // candidates.
        DataSet dataSet = DB.queryDataSet("updateDefaultCvtRate", dbRoute, "select fmodelid as model from T_BCM_StructOfChangeType where fisexchange = '1'");
        try {
            while (dataSet.hasNext()) {
                modelIds.remove(dataSet.next().getLong("model"));
            }
        } finally {
            // Closed in finally so the cursor is freed even if removal throws.
            dataSet.close();
        }
        //通过后续查询最终判定改成默认汇率
        if (!modelIds.isEmpty()) {
            // For the remaining models, the rows to switch are FYTraDif change-type members whose
            // storagetype is not "3".
            QFilter qf = new QFilter("model", "in", modelIds);
            qf.and("number", "=", "FYTraDif");
            qf.and("storagetype", "!=", "3");
            List<String> isStr = QueryServiceHelper.queryPrimaryKeys("bcm_changetypemembertree", qf.toArray(), null, -1)
                    .stream().map(p -> p.toString()).collect(Collectors.toList());
            if (isStr.size() > 0) {
                // The ids come from queryPrimaryKeys and are joined into the IN list as text; the
                // update sets fchangeway '7' and fisexchange '1'.
                String sql = String.format("update T_BCM_StructOfChangeType set fchangeway = '7',fisexchange = '1' where fid in (%s)", String.join(",", isStr));
                try {
                    DB.execute(dbRoute, sql);
                    // Updated rows are evicted from the T_BCM_StructOfChangeType cache by key so
                    // later reads see the new values.
                    DataEntityCacheManager cacheManager = new DataEntityCacheManager("T_BCM_StructOfChangeType");
                    cacheManager.removeByPrimaryKey(isStr.toArray());
                } catch (Exception e) {
                    // The failing SQL text and the cause are both placed in the message.
                    throw new KDBizException(String.format(ResManager.loadKDString("sql语句为：%1$s，失败原因为：%2$s", "AdjustmentServiceHelper_12", "fi-bcm-business", new Object[0]), sql, ThrowableHelper.toString(e)));
                }
            }
        }
    }

    /**
     * 手工审核/反审核合并方勾稽表
     *
     * @param model    模型
     * @param pks      分录id
     * @param isAudit  是否审核
     */
    public static void updateCheckTmplState(Long model, List<Long> pks, boolean isAudit) {
        // Group numbers are taken from default-currency rows of the given headers. Check records
        // of the model whose number equals one of those group numbers are then updated.
        QFBuilder qf = new QFBuilder();
        qf.add("adjust", "in", pks);
        // 默认货币的差异分录
        qf.add("isdefaultcurrency", "=", "1");
        // 只查询组别
        Set<String> groupnums = QueryServiceHelper.query("bcm_rptadjustdata", "groupnum", qf.toArray()).stream().map(p -> p.getString("groupnum")).collect(Collectors.toSet());
        qf.clear();
        qf.and("model", "=", model);
        qf.and("number", "in", groupnums);
        List<Object> checkpks = QueryServiceHelper.queryPrimaryKeys("bcm_checkrecord", qf.toArray(), null, -1);
        if (checkpks.size() > 0) {
            // Formats the current time for the SQL timestamp literal built below.
            SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
            df.applyPattern("yyyy-MM-dd HH:mm:ss");
            // 批量更新勾稽记录
            List<String> updateParams = new ArrayList<>(5);
            // Audit confirms the records and sets fisautoelim '0'. Unaudit sets the unconfirmed
            // status and fisautoelim '1', and blanks fadjustnumber and fdiffmode with a single
            // space.
            if (isAudit) {
                updateParams.add("fstatus = " + CheckStatusEnum.CONFIRMED.value);
                updateParams.add("fisautoelim = '0' ");
            } else {
                updateParams.add("fstatus = " + CheckStatusEnum.UNCONFIRM.value);
                updateParams.add("fisautoelim = '1' ");
                updateParams.add("fadjustnumber = ' '");
                updateParams.add("fdiffmode = ' '");
            }

            updateParams.add("fmodifierid = " + RequestContext.get().getUserId());
            updateParams.add(String.format("fmodifytime = {ts'%s'}", df.format(TimeServiceHelper.now())));
            // Ids pass through a set, so duplicates are dropped before the IN list is built.
            String[] succids = checkpks.stream().map(p -> p.toString()).collect(Collectors.toSet()).toArray(new String[0]);
            String sql = "update t_bcm_checkrecord set " + String.join(",", updateParams) + " where fid in (%s)";
            // 非回调处理，采用sql更新
            DB.execute(BCMConstant.DBROUTE, String.format(sql, String.join(",", succids)));
            SaveServiceHelper.clearDataEntityCache("bcm_checkrecord");
        }
    }

    /**
     * 调整单编码查重
     *
     * @param adjustId
     * @param modelId
     * @param yearId
     * @param scenarioId
     * @param periodId
     * @param number
     * @return
     */
    public static boolean adjustNumberIsExist(Object adjustId, Object modelId, Object yearId, Object scenarioId, Object periodId,
                                              String number) {
        // The header itself is excluded by id, so saving an existing header does not match its own
        // number. Numbers must be unique within model, year, scenario and period.
        QFBuilder qfBuilder = new QFBuilder("id", "!=", adjustId);
        qfBuilder.and("model", "=", modelId);
        qfBuilder.and("year", "=", yearId);
        qfBuilder.and(" scenario", "=", scenarioId);
        qfBuilder.and("period", "=", periodId);
        qfBuilder.and("number", "=", number);
        return QueryServiceHelper.exists("bcm_rptadjust", qfBuilder.toArray());
    }

    public static boolean newAdjustNumberIsExist(Object modelId, Object yearId, Object scenarioId, Object periodId,
                                                 String number) {
        // Same check without excluding an id, for headers that are not yet saved.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("year", "=", yearId);
        qfBuilder.and(" scenario", "=", scenarioId);
        qfBuilder.and("period", "=", periodId);
        qfBuilder.and("number", "=", number);
        return QueryServiceHelper.exists("bcm_rptadjust", qfBuilder.toArray());
    }

    public static boolean adjustNumberIsExist(AdjustModel adjustModel, String number) {
        // A null model is rejected with KDBizException before any query runs.
        if (null == adjustModel)
            throw new KDBizException(ResManager.loadKDString("adjustModel为空，不能进行编码效验。", "AdjustmentServiceHelper_21", "fi-bcm-business", new Object[0]));
        return adjustNumberIsExist(adjustModel.getId(), adjustModel.getModelId(), adjustModel.getYearId(),
                adjustModel.getScenarioId(), adjustModel.getPeriodId(), number);
    }

    /**
     * 调整单批量审批时，联动分录源调整数需要判断状态是否已审批
     *
     * @return
     */
    public static Map<Long, Boolean> batchCheckSourceAdjust(List<DynamicObject> adjusts, RptAdjustStatusEnum status, OperationResult operationResult) {
        //常规分录
        Map<Long, Boolean> resultMap = new HashMap<>(16);
        //源数据分录
        List<Long> sourceId = adjusts.stream().map(adjust -> adjust.getLong("linkagelinksource")).collect(Collectors.toList());
        // Loads the source headers named by linkagelinksource, leaving out those that are
        // themselves linkage headers, so a chain of linkage headers is not followed.
        QFilter sourceAdjustQF = new QFilter("id", "in", sourceId).and(ENTRYSOURCE, "not in", new String[]{ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue(), ElimHeaderSourceEnum.SHARE_LINKAGE.getValue()});
        Map<Object, DynamicObject> linkageAdjusts = BusinessDataServiceHelper.loadFromCache("bcm_rptadjust", "entrysource,status", sourceAdjustQF.toArray());
        for (DynamicObject adjust : adjusts) {
            boolean isLinkageHeader = adjust.getString(ENTRYSOURCE).equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
                    || adjust.getString(ENTRYSOURCE).equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
            // Only linkage headers are checked against their source, and every other header is
            // marked true. A linkage header whose source was not loaded (missing, or itself
            // linkage) gets null here, which checkAdjustStatus treats as passing.
            DynamicObject sourceAdjust = isLinkageHeader ? linkageAdjusts.get(adjust.getLong("linkagelinksource")) : adjust;
            // With checkSource true and a non-linkage source, checkAdjustStatus compares that
            // record's own status. On failure an error is added, the id is dropped from the
            // result's success ids, and the map gets false.
            if (isLinkageHeader && !checkAdjustStatus(sourceAdjust, status, true)) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("联动分录%s: 对应的源分录不是审核状态，不能进行审核操作。", "AdjustmentServiceHelper_15", "fi-bcm-business", new Object[0]), adjust.getString("number")));
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                //列表信息从成功信息中移除
                operationResult.getSuccessPkIds().remove(adjust.getLong("id"));
                resultMap.put(adjust.getLong("id"), Boolean.FALSE);
            } else {
                resultMap.put(adjust.getLong("id"), Boolean.TRUE);
            }
        }
        return resultMap;
    }

    /**
     * 获取调整单状态,判断是否是某一种状态
     *
     * @param dy
     * @param status
     * @return
     */
    public static boolean checkAdjustStatus(DynamicObject dy, RptAdjustStatusEnum status, boolean checkSource) {
        // A null record counts as having the status.
        if (dy == null) return true;
        DynamicObject adjust = dy;
        boolean isLinkageHeader = dy.getString(ENTRYSOURCE).equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
                || dy.getString(ENTRYSOURCE).equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
        // The source header is re-queried whenever checkSource equals isLinkageHeader: a linkage
        // header with checkSource true, or a non-linkage header with checkSource false. Example: a
        // linkage header with checkSource true loads its linkagelinksource; a normal header with
        // checkSource true compares its own status.
        if (!(checkSource ^ isLinkageHeader)) {
            long sourceAdjustId = dy.getLong("linkagelinksource");
            adjust = QueryServiceHelper.queryOne("bcm_rptadjust",
                    "number,name,status", new QFBuilder("id", "=", sourceAdjustId).toArray());
        }
        // A source header that no longer exists gives false.
        return adjust != null && adjust.getString("status").equals(status.status());
    }

    /**
     * 根据流程生成查找分录过滤条件
     *
     * @param processList
     * @param orgSet      非合并流程组织
     * @param mergeSet    合并流程组织
     * @return
     */
    public static QFilter getAdjustDataQFByProcess(List<String> processList, Set<String> orgSet, Set<String> mergeSet) {
        // Processes are split by OrgRelaProcessMembPool.isRelaProcess. Relation processes match
        // rows whose header entity or merge organization is in mergeSet; the others match rows
        // whose entity is in orgSet. Example: P1 (relation) and P2 (not), mergeSet {M} and an
        // empty orgSet give only the P1 filter. When neither part can be built, the filter 1 != 1
        // is returned so a query matches nothing.
        if (processList != null && processList.size() > 0) {
            Map<Boolean, List<String>> processMap = processList.stream().collect(Collectors.groupingBy(p -> OrgRelaProcessMembPool.isRelaProcess(p)));
            QFilter hasMerge = null, noMerge = null;
            if (processMap.get(Boolean.TRUE) != null && processMap.get(Boolean.TRUE).size() > 0 && mergeSet != null && mergeSet.size() > 0) {
                hasMerge = new QFilter("process.number", "in", processMap.get(Boolean.TRUE)).and(new QFilter("adjust.entity.number", "in", mergeSet).or("merge.number", "in", mergeSet));
            }
            if (processMap.get(Boolean.FALSE) != null && processMap.get(Boolean.FALSE).size() > 0 && orgSet != null && orgSet.size() > 0) {
                noMerge = new QFilter("process.number", "in", processMap.get(Boolean.FALSE)).and("entity.number", "in", orgSet);
            }
            if (hasMerge != null && noMerge != null) {
                return hasMerge.or(noMerge);
            } else if (hasMerge != null) {
                return hasMerge;
            } else if (noMerge != null) {
                return noMerge;
            }
        }
        return new QFilter("1", "!=", 1);
    }


    /**
     * 通过组织、日期条件查找（原始)调整单
     *
     * @param model
     * @param scene
     * @param year
     * @param period
     * @param orgid  : 组织成员集合传null时，将收集全部组织
     * @return key为合并组织，如果是非合并流程，则为被合并方组织
     */
    public static Map<Long, Set<Object>> collectAdjust(long model, long scene, long year, long period, Set<Long> orgid, QFilter otherQF) {
        // Wraps a single extra filter in a list; null stays null.
        return collectAdjust(model, scene, year, period, orgid, otherQF == null ? null : Collections.singletonList(otherQF));
    }

    public static Map<Long, Set<Object>> collectAdjust(long model, long scene, long year, long period, Set<Long> orgid, List<QFilter> otherList) {
        Map<Long, Set<Object>> resultMap = new HashMap<>(16);
        QFBuilder qf = new QFBuilder("model", "=", model);
        qf.add("scenario", "=", scene);
        qf.add("year", "=", year);
        qf.add("period", "=", period);
        //按组织id取编码，再转换为当前模型下的组织id
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_entitymembertree", "number", new QFilter("id", "in", orgid).toArray());
        Set<String> numbers = query.stream().map(v -> v.getString("number")).collect(Collectors.toSet());
        List<Long> orgList = AdjustCheckServiceHelper.transfNum2Ids(MemberReader.findModelNumberById(model), "Entity", numbers);
        // Only a non-null orgid narrows the query. A row then qualifies when its own entity, its
        // header's entity or its merge organization is among the model's ids.
        if (orgid != null) {
            qf.add(new QFilter("entity", "in", orgList).or("adjust.entity", "in", orgList).or("merge", "in", orgList));
        }
        qf.add("isdefaultcurrency", "=", "1");
        if (otherList != null && otherList.size() > 0) {
            qf.add(otherList);
        }
        DataSet adjustDatas = null;
        try {
            adjustDatas = QueryServiceHelper.queryDataSet("collectAdjust", "bcm_rptadjustdata",
                    "process.number,adjust.id,adjust.entity.id,entity.id,merge.id", qf.toArray(), null, -1);
            // The key per row is the row entity; for a relation process it is the merge
            // organization, falling back to the header entity when merge is 0. When orgid was
            // given, rows whose key is outside orgList are dropped, since the query also matched
            // on the other two fields. Values are header ids in a set, so a header with several
            // rows appears once.
            adjustDatas.forEachRemaining(entry -> {
                long entity = entry.getLong("entity.id");
                if (OrgRelaProcessMembPool.isRelaProcess(entry.getString("process.number"))) {
                    entity = entry.getLong("merge.id");
                    if (entity == 0L) {
                        entity = entry.getLong("adjust.entity.id");
                    }
                }
                if (orgid == null || orgList.contains(entity)) {
                    resultMap.computeIfAbsent(entity, k -> new HashSet<>(8)).add(entry.getLong("adjust.id"));
                }
            });
        } finally {
            // The data set is closed even when iteration fails.
            if (adjustDatas != null) {
                adjustDatas.close();
            }
        }
        return resultMap;
    }

    /**
     * 收集指定流程下非已审核状态的调整分录
     *
     * @param model
     * @param scene
     * @param year
     * @param period
     * @param dyc
     * @param realProcess
     * @return key为合并组织，如果是非合并流程，则为被合并方组织
     */
    public static Map<Long, Set<Object>> collectUnauditAdjust(long model, long scene, long year, long period, DynamicObjectCollection dyc, Set<Long> realProcess) {
        // Keeps rows whose header status is not "3" and whose process is in realProcess.
        QFilter statusQF = new QFilter("adjust.status", "!=", "3");
        statusQF.and("process", "in", realProcess);
        Set<Long> orgIdSet = new HashSet<>(8);
        // An empty or null dyc still passes an empty set rather than null, so the collect-all
        // branch of collectAdjust is not taken.
        if (CollectionUtils.isNotEmpty(dyc)) {
            orgIdSet.addAll(dyc.stream().map(d -> d.getLong("memberid")).collect(Collectors.toSet()));
        }
        return collectAdjust(model, scene, year, period, orgIdSet, statusQF);
    }

    /**
     * 根据参数key，从dim动态对象里取成员id，key.id为0时取key本身的值
     */
    public static Long transformDimid(DynamicObject dim, String key) {
        // Handles both a reference field and a plain id field. Example: key "entity" reads
        // entity.id, and if that is 0 the value of entity itself is read as a long.
        long id = dim.getLong(key + ".id");
        if (id == 0) {
            id = dim.getLong(key);
        }
        return id;
    }

    /**
     * 生成互斥信息
     * key为给定id
     *
     * @param dataId
     * @return <mutexKey, errorMsg>
     */
    public static Pair<String, String> requestMutex(long dataId) {
        // The lock key is the id as text, scoped to bcm_rptadjust and the adjustdata group.
        String mutexKey = dataId + "";
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(
                mutexKey, "bcm_rptadjust", "adjustdata");
        // With no lock held yet, this tries to take one; a failed request returns the key with a
        // failure message.
        if (lockInfo == null) {
            boolean success = MutexServiceHelper.request(mutexKey, "bcm_rptadjust", "adjustdata");
            if (!success) {
                return Pair.onePair(mutexKey, ResManager.loadKDString(
                        "申请互斥锁失败", "AbstractAdjustSaveOperationService_1", "fi-bcm-formplugin", new Object[0]));
            }
            return Pair.onePair(mutexKey, null);
        } else if (!RequestContext.getOrCreate().getUserId().equals(lockInfo.get("userid"))) {
            String msg = String.format("%1$s%2$s%3$s",
                    ResManager.loadKDString("已被", "AbstractAdjustSaveOperationService_2",
                            "fi-bcm-formplugin", new Object[0]),
                    UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")),
                    ResManager.loadKDString("锁定，如需修改请到系统管理-网络互斥中解锁。",
                            "AbstractAdjustSaveOperationService_3", "fi-bcm-formplugin", new Object[0]));
            return Pair.onePair(mutexKey, msg);
        } else {
            return Pair.onePair(mutexKey, null);
        }
    }

    public static void batchRelease(List<String> lockKeys) {
        // A null or empty key list does nothing; the keys must match those returned by
        // requestMutex.
        if (lockKeys == null || lockKeys.isEmpty()) {
            return;
        }
        MutexServiceHelper.batchRelease(lockKeys, "bcm_rptadjust", "adjustdata");
    }

    /**
     * CvtExchangeException去掉异常类名前缀后返回，
     * KDBizException直接返回错误message，其余异常返回完整堆栈信息
     *
     * @param t
     * @return
     */
    public static String toString_Adj(Throwable t) {
        // Drops the exception's class name and the one character after it from toString(), leaving
        // the message part.
        if (t instanceof CvtExchangeException) {
            return t.toString().substring(CvtExchangeException.class.getName().length() + 1);
        } else if (t instanceof KDBizException) {
            return t.getMessage();
        }
        return ThrowableHelper.toString(t);
    }

    /**
     * 调整单校验 - 针对需要多组分录校验的构造
     *
     * @param modelId
     * @param pkIds
     * @return
     */
    public static OperationResult checkAdjustByValidator(long modelId, List<Object> pkIds,
                                                         Consumer<AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>>> adjConsumer) {
        // The consumer registers validators on the executor before excute runs them on pkIds; the
        // result is read afterwards.
        AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validatorExecute
                = new AdjustValidatorExecute<>(modelId);
        adjConsumer.accept(validatorExecute);
        validatorExecute.excute(pkIds);
        return validatorExecute.getValidateResult();
    }

    /**
     * Permission values for members of the dimension with that number in the model, keyed by
     * member id.
     */
    public static Map<Long, Integer> getMemberPermByDimNum(Long modelId, String dimNum) {
        return MemberPermHelper.getMemberPermission(DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum),
                MemberReader.getDimensionIdByNum(modelId, dimNum), modelId);
    }

    public static boolean isBigicmalCol(String colKey) {
        // colKey must not be null, since a switch on a null String throws NullPointerException.
        // Besides the exact names, any key starting with debit, credit, summoney or rate counts,
        // such as debit2 or rateX. cvtbefore keys match only exactly, so cvtbeforedebit2 gives
        // false.
        switch (colKey) {
            case "debit":
            case "credit":
            case "summoney":
            case "rate":
            case "cvtbeforedebit":
            case "cvtbeforecredit":
            case "cvtbeforesummoney":
                return true;
            default:
                // 判断列的keys是否以调整列开头
                if (colKey.startsWith("debit") || colKey.startsWith("credit")
                        || colKey.startsWith("summoney") || colKey.startsWith("rate")) {
                    return true;
                }
                return false;
        }
    }

    /**
     * 判断是否有维度成员的分类录入权限
     */
    public static boolean hasPermClassWriteTCache(String entityName, String modelId, Long id) {
        // Cached per entity, model and user for the thread, the set holds member ids granted with
        // a permission type other than WRITEIN. The result is true when id is not in that set, so
        // ids with no entry at all also count.
        String userId = String.valueOf(RequestContext.get().getUserId());
        return !((Set<Long>) ThreadCache.get(entityName + "_" + modelId + "&" + userId, () -> {
            Set<Long> set = new HashSet<>(16);
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityName, modelId, userId);
            Collection<Map.Entry<String, Long>> entries = map.entries();
            for (Map.Entry<String, Long> entrie : entries) {
                if (!DataTypeEnum.WRITEIN.getIndex().equals(entrie.getKey())) {
                    set.add(entrie.getValue());
                }
            }
            return set;
        })).contains(id);
    }

}
