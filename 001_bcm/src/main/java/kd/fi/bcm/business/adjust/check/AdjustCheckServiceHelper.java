/*
 * After adjustment entries are audited or sent back, sets their status and rewrites the affected
 * cells in the multidimensional store from the entries that are in audit status. The public
 * doSysToMdd builds an AdjustCheckContext that carries the model, period keys, entry ids and log
 * through every step. dealWholeAdjust first marks entries that only need a status change;
 * recomputeForAICombine then runs one new transaction that collects the dimension combinations of
 * the remaining entries, locks them, updates entry status and recomputes. A combination is the
 * member numbers joined by "@" in the order of the context's dimension list, and that one format
 * is used for locking, for matching query rows and for writing cells. The olaporg field, the
 * organization an entry's amount is stored under, is derived from process, merge node and entity
 * long number, and updateOlapOrgNumUpStatus can backfill it for a whole period.
 */
package kd.fi.bcm.business.adjust.check;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.ErrorLogServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 分录审核或打回后，按维度组合重算审核态分录数据并写入多维库
 */
public class AdjustCheckServiceHelper {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustCheckServiceHelper.class);

    /**
     * Dimensions that queryRecomputeData filters first, by member id (olaporg by its number); the
     * scope keys it removes here are not filtered again by field number.
     */
    private static final List<String> DEFAULT_DIMS_SET = Collections.unmodifiableList(Arrays.asList(
            PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM,
            "olaporg", PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM)
    );

    /**
     * Same as the overload below with no operation log, so the lock flag on the context stays
     * unset.
     */
    public static void doSysToMdd(long model, long scene, long year, long period, Collection<Long> elimids, boolean isAudit) {
        doSysToMdd(model, scene, year, period, elimids, isAudit, null);
    }

    public static void doSysToMdd(long model, long scene, long year, long period, Collection<Long> elimids, boolean isAudit, AdjRecordLog adjLog) {
        AdjustCheckContext ctx = new AdjustCheckContext();
        if (adjLog != null) {
            ctx.setLog(adjLog);
            // Passing a log also marks the context to lock the adjustment.
            ctx.setLockAdjust(true);
        }

        ctx.setModel(Pair.onePair(model, MemberReader.findModelNumberById(model)));
        ctx.setYear(year);
        ctx.setScene(scene);
        ctx.setPeriod(period);
        ctx.setAudit(isAudit);
        // With a null or empty id collection nothing is queried, locked or written.
        if (elimids != null && elimids.size() > 0) {
            ctx.getPks().addAll(Sets.newHashSet(elimids));
            doSysToMdd(ctx);
        }
    }

    /**
     * 更新分录状态并重算相关维度组合的数据
     */
    private static void doSysToMdd(AdjustCheckContext ctx) {
        // Status collection must run first, because collectDimenScope leaves out the ids marked
        // here as status-only.
        try {
            LOG.startWatch();
            // 收集只需更新状态的分录
            dealWholeAdjust(ctx);
            // 重算维度组合数据
            recomputeForAICombine(ctx);
            // The success count is the number of requested ids, including status-only ones.
            ctx.getLog().setSuccessConut(ctx.getPks().size());
        } finally {
            LOG.infoEnd(ResManager.loadKDString("重算结束", "AdjustCheckServiceHelper_1", "fi-bcm-business"));
        }
    }

    private static void dealWholeAdjust(AdjustCheckContext ctx) {
        DataSet ds = null;
        try {
            ds = QueryServiceHelper.queryDataSet("dealWholeAdjust", "bcm_rptadjust",
                    "id,number,status",
                    new QFilter[]{new QFilter("id", "in", ctx.getPks())}, null);
            ds.forEachRemaining(row -> {
                // On send-back, an entry not in audit status has nothing in the audited data, so
                // only its status changes; on audit, no entry is marked and every entry is
                // recomputed.
                if (!ctx.isAudit() && !RptAdjustStatusEnum.AUDIT.status().equals(row.getString("status"))) {
                    ctx.addonlyUpStatusPk(row.getLong("id"));
                }
            });
        } finally {
            if (ds != null)
                ds.close();
        }
    }

    /**
     * Fills olaporg on every default-currency entry of the given model, scenario, year and period
     * that has none, using the same derivation as collectDimenScope, then writes the values in a
     * new transaction.
     */
    public static void updateOlapOrgNumUpStatus(long model, long scene, long year, long period) {
        Map<Long, String> olaporgUpMap = new HashMap<>();
        QFBuilder qf = new QFBuilder("model", "=", model);
        qf.add("scenario", "=", scene);
        qf.add("year", "=", year);
        qf.add("period", "=", period);
        qf.add("isdefaultcurrency", "=", "1");

        try (DataSet ds = QueryServiceHelper.queryDataSet("updateOlapOrgNumUpStatus", "bcm_rptadjustdata",
                new StringBuilder(128)
                        .append("id").append(',')
                        .append("process.number as Process").append(',')
                        .append("adjust.entity.number as oldmergeNum").append(',')
                        .append("merge.number as mergeNum").append(',')
                        .append("entity.longnumber").append(',')
                        .append("entity.number").append(',')
                        .append("olaporg")
                        .toString(),
                qf.toArray(), null, -1)) {

            ds.forEachRemaining(entry -> {
                String olaporg = entry.getString("olaporg");
                // 只更新olaporg为空的分录
                if (StringUtils.isEmpty(olaporg)) {
                    // For a related-process entry the storage organization is the merge node's
                    // direct child from the entity long number (the entry's own merge node, or the
                    // adjustment's entity when that is empty); otherwise it is the entity number
                    // itself.
                    String olapOrg = OrgRelaProcessMembPool.isRelaProcess(entry.getString("Process")) ? //
                            getParentDirectChild(StringUtils.isEmpty(entry.getString("mergeNum")) ? //
                                    entry.getString("oldmergeNum") : entry.getString("mergeNum"), entry.getString("entity.longnumber")) : //明细组织
                            entry.getString("entity.number");
                    // Entries whose organization cannot be derived are left unchanged.
                    if (StringUtils.isNotEmpty(olapOrg)) {
                        olaporgUpMap.put(entry.getLong("id"), olapOrg);
                    }
                }
            });
        }

        PlatUtil.executeWithTXNew(tx -> updateEntriesOlapOrg(olaporgUpMap));
    }


    /**
     * 更新分录上的olap组织字段
     *
     * @param toUpdateData 待更新的分录
     */
    private static void updateEntriesOlapOrg(Map<Long, String> toUpdateData) {
        // Updates folaporg by entry id with plain SQL, so the ORM entity cache is not refreshed
        // here.
        if (toUpdateData == null || toUpdateData.isEmpty()) {
            return;
        }
        String sql = "update t_bcm_rptadjustdata set folaporg = ? where fid = ?";
        List<Object[]> paramsList = new ArrayList<>();
        toUpdateData.forEach((id, olaporgNum) -> {
            Object[] param = new Object[]{olaporgNum, id};
            paramsList.add(param);
            // Sends a batch every 1000 rows; for example 2500 entries go out as 1000, 1000 and a
            // final 500.
            if (paramsList.size() == 1000) {
                DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
                paramsList.clear();
            }
        });
        if (paramsList.size() > 0) {
            DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
            paramsList.clear();
        }
        // Empties the caller's map once written.
        toUpdateData.clear();
    }

    /**
     * Any failure sets the success count to 0 and is rethrown as KDBizException; a KDBizException
     * passes through unchanged.
     */
    private static boolean recomputeForAICombine(AdjustCheckContext ctx) {
        try {
            ctx.getLog().setStatus(AdjustOperationStatusEnum.RECOMPUTEDATASTATUS.getStatus());
            // Order matters: the scope and combinations must be known before locking, and the
            // status update must come before recomputeAuditData, whose query keeps only entries in
            // audit status, so just-audited entries are included and sent-back ones drop out.
            PlatUtil.executeWithTXNew(tx -> {
                // 汇总需要重算的维度信息
                Map<String, Collection<String>> dimScope = collectDimenScope(ctx);
                // 锁住相关的维度组合
                lockDimCombine(ctx);
                // 更新分录状态
                updateAdjustStatus(ctx);
                // 重算审核态数据
                recomputeAuditData(ctx, dimScope);
            });
            ctx.getLog().setSuccessConut(ctx.getPks().size());
            // Status and olaporg were changed by SQL, so cached entries of both entities are
            // cleared.
            SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
            SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
        } catch (KDBizException e) {
            ctx.getLog().setSuccessConut(0);
            throw e;
        } catch (Throwable throwable) {
            ctx.getLog().setSuccessConut(0);
            LOG.error(throwable);
            throw new KDBizException(ThrowableHelper.toString(throwable));
        } finally {
            // Always releases the combination locks; unlockDimCombine clears them, so a release
            // already done by lockDimCombine is not repeated.
            unlockDimCombine(ctx);
        }

        return true;
    }

    /**
     * 按维度组合重算审核态分录数据
     */
    private static void recomputeAuditData(AdjustCheckContext ctx, Map<String, Collection<String>> dimenScope) {
        // No collected combination means no cell to rewrite.
        if (ctx.getDimCombineSet().isEmpty())
            return;
        DataSet reComputeDs = null;
        StringJoiner loginfo = new StringJoiner("\n");
        try {
            // 查询需重算的审核态数据
            reComputeDs = queryRecomputeData(ctx, dimenScope);
            // Group keys follow the dimension list order, the same order used when
            // collectDimenScope built the "@" keys, so that grouped rows can match them.
            String[] dimKeys = new String[ctx.getSctx().getDimensions().size()];
            for (int i = 0; i < ctx.getSctx().getDimensions().size(); i++) {
                dimKeys[i] = ctx.getSctx().getDimensions().get(i).getNumber();
            }
            // Sums balance per combination; several entries with the same members become one cell
            // value.
            GroupbyDataSet gpRs = reComputeDs.groupBy(dimKeys);
            gpRs.sum("balance");
            reComputeDs = gpRs.finish();
            CellSet cellSets = new CellSet(dimKeys, new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            cellSets.setFromQuery(false);
            List<String> members = new ArrayList<>();
            loginfo.add(String.join(",", dimKeys).concat(",").concat(FacTabFieldDefEnum.FIELD_MONEY.getField()));
            // The first log line is a header of dimension numbers plus the measure field, and each
            // written cell adds one line.
            reComputeDs.forEachRemaining(entry -> {
                for (String dimKey : dimKeys) {
                    members.add(entry.getString(dimKey));
                }
                // Only combinations collected from the processed entries are written; removing a
                // matched key from the set leaves the unmatched ones for the null step below.
                if (ctx.getDimCombineSet().remove(String.join("@", members))) {
                    // Scale 14 with HALF_DOWN; the log shows the value without trailing zeros,
                    // e.g. 120.50000000000000 logs as 120.5.
                    BigDecimal money = entry.getBigDecimal("balance").setScale(14, RoundingMode.HALF_DOWN);
                    loginfo.add(String.join(",", members).concat(",").concat(money.stripTrailingZeros().toPlainString()));
                    cellSets.set(members.toArray(new String[]{}), FacTabFieldDefEnum.FIELD_MONEY.getField(), money);
                }
                members.clear();
            });

            // 未查到审核态数据的维度组合置为空值
            ctx.getDimCombineSet().forEach(lockKey -> {
                // A combination with no audited entries left, e.g. after the last audited entry of
                // it is sent back, is written as null so the old amount is cleared.
                cellSets.set(lockKey.split("@"), FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
                loginfo.add(lockKey.replace("@", ",").concat(",").concat("null"));
            });
            SaveCommandInfo info = new SaveCommandInfo();
            info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            info.setDimensions(dimKeys);
            // Saves to the model identified by its number, with the dimension and measure layout
            // set on the command.
            OlapServiceHelper.saveData(info, cellSets, ctx.getModel().p2, true, false);
        } catch (Throwable t) {
            String errorMsg = ResManager.loadKDString("分录重算失败，失败原因：", "AdjustCheckServiceHelper_3", "fi-bcm-business");
            LOG.error(errorMsg, t);
            loginfo.add(errorMsg).add(t.getMessage());
            throw new KDBizException(errorMsg + ThrowableHelper.toString(t));
        } finally {
            // The collected lines, including any error text, are saved to the error log under the
            // audit or send-back description.
            if (!StringUtils.isEmpty(loginfo.toString())) {
                String bizType = ctx.isAudit() ? getAuditDesc() : getBackDesc();
                ErrorLogServiceHelper.saveErrorLog(ctx.getModel().p1, bizType, loginfo.toString());
            }
            if (reComputeDs != null) {
                reComputeDs.close();
            }
        }
    }


    /**
     * Removes entries from the passed scope map while building the filter, so the map is consumed
     * by this call.
     */
    private static DataSet queryRecomputeData(AdjustCheckContext ctx, Map<String, Collection<String>> dimenScope) {
        QFBuilder qf = new QFBuilder();
        DEFAULT_DIMS_SET.forEach(dim -> {
            Collection<String> v = dimenScope.remove(dim);
            if (v == null)
                return;
            if ("olaporg".equals(dim)) {
                qf.add(dim, "in", v); // olaporg 直接按编码过滤
            } else {
                // Member numbers are turned into ids, including the ids of shared nodes, as the
                // entry fields are filtered by id here.
                qf.add(dim, "in", transfNum2Ids(ctx.getModel().p2, dim, new HashSet<>(v)));
            }
        });

        // Dimensions outside the default set are filtered by member number through their mapped
        // field.
        dimenScope.forEach((k, v) -> {
            qf.add(ctx.getSctx().getDimensionByNumber(k).getFieldmapped() + ".number", "in", v);
        });
        qf.add("isdefaultcurrency", "=", "1");
        // Only audit-status entries feed the recomputed amounts, with default currency rows only.
        qf.add("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status()); // 只需要审核态
        return QueryServiceHelper.queryDataSet("queryRecomputeData", "bcm_rptadjustdata",
                getAdjEntrySelectStr(ctx.getSctx().getDimensions()), qf.toArray(), null, -1);
    }

    /**
     * Builds the select list for the recompute query; the column aliases are the dimension numbers
     * used as group keys.
     */
    private static String getAdjEntrySelectStr(List<Dimension> dims) {
        Set<String> fields = new HashSet<>(dims.size());
        for (Dimension dim : dims) {
            if ("Entity".equals(dim.getNumber())) {
                fields.add("olaporg" + " as " + "Entity");
            } else if ("Process".equals(dim.getNumber())) {
                // ERAdj rows are reported as RAdj, so both sum into the same RAdj cell, matching
                // the single RAdj key built in collectDimenScope.
                fields.add(new StringBuilder()
                        .append("case")
                        .append(" when Process.number ='ERAdj' then CONVERT(VARCHAR(50),'RAdj') else CONVERT(VARCHAR(50),Process.number)")
                        .append(" end as ")
                        .append("Process")
                        .toString());
            } else {
                fields.add(String.format("%s.number as %s", dim.getFieldmapped(), dim.getNumber()));
            }
        }
        fields.add("id");
        // Signed by the account's debit/credit direction: with direction '1', debit 100 and credit
        // 30 give 70; otherwise the same row gives -70.
        fields.add("case when account.drcrdirect ='1' then debit-credit else credit-debit end as " + "balance");
        return String.join(",", fields);
    }

    /**
     * Returns member numbers per dimension for the recompute filter and adds one combination and
     * lock key per valid entry to the context; olaporg changes found here are written in the
     * caller's transaction.
     */
    private static Map<String, Collection<String>> collectDimenScope(AdjustCheckContext ctx) {
        HashMultimap<String, String> dimScope = HashMultimap.create();
        Map<Long, String> olaporgUpMap = new HashMap<>();

        // Status-only entries are excluded, so on send-back only entries that were audited are
        // collected.
        Set<Long> toRecomputePks = new HashSet<>(ctx.getPks());
        toRecomputePks.removeAll(ctx.getOnlyUpStatusPks());

        DataSet ds = null;
        try {
            QFBuilder qf = new QFBuilder("model", "=", ctx.getModel().p1);
            qf.add("adjust", "in", toRecomputePks);
            qf.add("isdefaultcurrency", "=", "1");
            ds = QueryServiceHelper.queryDataSet("collectDimenScope", "bcm_rptadjustdata",
                    getDimScopeSelectStr(ctx.getSctx().getDimensions()), qf.toArray(), null, -1);
            List<String> members = new ArrayList<>();
            StringBuilder errorCather = new StringBuilder();
            // Every dimension of an entry is checked; each empty member adds an error, and any
            // error keeps the entry's combination out.
            ds.forEachRemaining(entry -> {
                ctx.getSctx().getDimensions().forEach(p -> {
                    String member = entry.getString(p.getNumber());

                    if (StringUtils.isEmpty(member)) {
                        errorCather.append(p.getName()).append(ResManager.loadKDString("维度为空,请检查分录信息。", "AdjustCheckServiceHelper_4", "fi-bcm-business")).append(';');
                    } else {
                        if ("Entity".equals(p.getNumber())) {
                            String olaporg = entry.getString("olaporg");
                            // 审核时或olaporg为空时重新生成入库组织
                            if (ctx.isAudit() || StringUtils.isEmpty(olaporg)) {
                                // Derivation as in updateOlapOrgNumUpStatus; a changed value
                                // replaces the member for this combination and is queued for
                                // update by entry id.
                                String olaporgNew = OrgRelaProcessMembPool.isRelaProcess(entry.getString("Process")) ? //
                                        getParentDirectChild(
                                                StringUtils.isEmpty(entry.getString("mergeNum")) ? entry.getString("oldmergeNum") : entry.getString("mergeNum"),
                                                entry.getString("entity.longnumber")) : //明细组织
                                        entry.getString("Entity");
                                if (StringUtils.isNotEmpty(olaporgNew)) {
                                    // An unchanged value is not queued, so no row is rewritten
                                    // without need.
                                    if (!olaporgNew.equals(olaporg)) {
                                        olaporg = olaporgNew;
                                        olaporgUpMap.put(entry.getLong("id"), olaporg);
                                    }
                                } else {
                                    errorCather.append(ResManager.loadKDString("入库组织编码生成失败,其中明细分录组织为", "AdjustCheckServiceHelper_5", "fi-bcm-business"))
                                            .append(entry.getString("entity.longnumber")).append(ResManager.loadKDString(",合并节点组织为", "AdjustCheckServiceHelper_6", "fi-bcm-business"))
                                            .append(entry.getString("mergeNum")).append('。');
                                }
                            }
                            // The Entity member in a combination is the storage organization, not
                            // the entity number, and its scope goes under the olaporg key.
                            members.add(olaporg);
                            dimScope.put("olaporg", olaporg);
                        } else if ("Process".equals(p.getNumber()) && ("RAdj".equals(member) || "ERAdj".equals(member))) {
                            // ERAdj 并入RAdj
                            dimScope.put(p.getNumber(), "RAdj");
                            // Both process members are kept in scope so the query fetches ERAdj
                            // rows, while the combination uses RAdj only.
                            dimScope.put(p.getNumber(), "ERAdj");
                            members.add("RAdj");
                        } else {
                            dimScope.put(p.getNumber(), member);
                            members.add(member);
                        }
                    }
                });

                // Both sets get the same "@" string; the lock key set is later passed to the mutex
                // service in encrypted form.
                if (errorCather.length() == 0) {
                    ctx.addDimCombine(String.join("@", members));
                    ctx.addDimComLockKey(String.join("@", members));
                } else {
                    errorCather.insert(0, String.format(ResManager.loadKDString("分录编码为%1$s的分录中分组号为%2$s序号为%3$s的分录",
                            "AdjustCheckServiceHelper_7", "fi-bcm-business"),
                            entry.getString("adjust.number"),
                            entry.getString("groupnum"),
                            entry.getString("dseq")));
                    addLog(errorCather.toString());
                    // On audit a bad entry stops the whole operation; on send-back it is only
                    // logged and its combination skipped.
                    if (ctx.isAudit()) {
                        throw new KDBizException(errorCather.toString());
                    }
                }
                members.clear();
                errorCather.setLength(0);
            });

            // 更新olaporg
            updateEntriesOlapOrg(olaporgUpMap);
        } catch (Throwable e) {
            LOG.error(ResManager.loadKDString("收集维度组合失败：", "AdjustCheckServiceHelper_8", "fi-bcm-business"), e);
            // Rethrown after logging so the surrounding transaction fails.
            throw e;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // Each dimension key maps to the distinct member numbers seen.
        return dimScope.asMap();
    }

    /**
     * Besides dimension members, selects olaporg derivation inputs and the adjustment number,
     * group number and sequence used in error text.
     */
    private static String getDimScopeSelectStr(List<Dimension> dims) {
        Set<String> fields = new HashSet<>(dims.size());
        for (Dimension dim : dims) {
            fields.add(String.format("%s.number as %s", dim.getFieldmapped(), dim.getNumber()));
        }
        fields.add("id");
        fields.add("olaporg");
        fields.add("entity.longnumber");
        fields.add("adjust.entity.number as oldmergeNum");
        fields.add("merge.number as mergeNum");
        fields.add("adjust.number");
        fields.add("groupnum");
        fields.add("dseq");
        return String.join(",", fields);
    }

    /**
     * Audit sets reviewer and review time and clears callback data; send-back does the reverse, so
     * only one of the two is filled at a time.
     */
    private static void updateAdjustStatus(AdjustCheckContext ctx) {
        if (ctx.getPks().size() > 0) {
            // Timestamp text is formatted into the SQL as an escape literal, e.g. {ts'yyyy-MM-dd
            // HH:mm:ss'}.
            SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
            df.applyPattern("yyyy-MM-dd HH:mm:ss");
            String status = ctx.isAudit() ? RptAdjustStatusEnum.AUDIT.status() : RptAdjustStatusEnum.BACK.status();

            List<String> updateParams = new ArrayList<>(5);
            updateParams.add("fstatus = " + status);

            if (ctx.isAudit()) {
                updateParams.add("freviewerid = " + RequestContext.get().getUserId());
                updateParams.add(String.format("freviewtime = {ts'%s'}", df.format(TimeServiceHelper.now())));
                // 重置打回信息
                updateParams.add("fcallbackerid = 0");
                updateParams.add("fcallbacktime = null");
            } else {
                updateParams.add("fcallbackerid = " + RequestContext.get().getUserId());
                updateParams.add(String.format("fcallbacktime = {ts'%s'}", df.format(TimeServiceHelper.now())));
                // 重置审核信息
                updateParams.add("freviewerid = 0");
                updateParams.add("freviewtime = null");
            }

            String sql = "update t_bcm_rptadjust set " + String.join(",", updateParams) + " where fid in (%s)";
            // Ids are joined into the IN list as text after removing duplicates.
            final String[] succids = ctx.getPks().stream().map(Object::toString).distinct().toArray(String[]::new);
            DB.execute(BCMConstant.DBROUTE, String.format(sql, String.join(",", succids)));
        }
    }

    /**
     * Returns true when no update-status row exists for the period or its status is false.
     */
    private static boolean checkOlapOrgNumUpAviable(long model, long scene, long year, long period) {
        QFBuilder qf = new QFBuilder("model", "=", model);
        qf.add("scenario", "=", scene);
        qf.add("year", "=", year);
        qf.add("period", "=", period);
        DynamicObject status = QueryServiceHelper.queryOne("bcm_adjustupdatestatus", "status", qf.toArray());
        return status == null || !status.getBoolean("status");
    }

    /**
     * 根据组织长编码取合并节点下的直接子组织，返回"父编码_子编码"
     *
     * @param pNumber         合并节点编码
     * @param childLongNumber 明细组织长编码
     * @return 入库组织编码，取不到时为null
     */
    public static String getParentDirectChild(String pNumber, String childLongNumber) {
        // Returns null when either input is empty or the node is missing or is the last segment;
        // for example "M" with "A!M!B!C" splits into A, M, B, C and gives "M_B".
        if (StringUtils.isEmpty(pNumber) || StringUtils.isEmpty(childLongNumber)) {
            return null;
        }
        String[] spr = childLongNumber.split("!");
        for (int i = 0; i < spr.length; i++) {
            if (spr[i].equals(pNumber) && i != spr.length - 1) {
                return pNumber + "_" + spr[i + 1];
            }
        }
        return null;
    }

    /**
     * Unknown numbers are skipped; a found member adds its own id and then the ids of its shared
     * nodes, so the list may be longer than the input set.
     */
    public static List<Long> transfNum2Ids(String modelNum, String dimNum, Set<String> membNums) {
        List<Long> ids = new ArrayList<>(membNums.size());
        for (String m : membNums) {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNum, m);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                ids.add(node.getId());
                if (node.getShareNodes() != null) {
                    node.getShareNodes().forEach(s -> {
                        ids.add(s.getId());
                    });
                }
            }
        }
        return ids;
    }

    /**
     * No lock is taken inside the all-in-one or batch-invest thread flags, or when there are no
     * combinations.
     */
    private static void lockDimCombine(AdjustCheckContext ctx) {
        if (isFromAllInOnExecute() || isFromBatchInvestOnExecute() || ctx.getDimComLocks().isEmpty())
            return;
        // Requests all combination locks in one call; a false value marks a key held elsewhere.
        Map<String, Boolean> mutexMap = MutexServiceHelper.batchRequest(ctx.getEncryptDimComLockKeys(), "bcm_rptadjust", AdjustOperationStatusEnum.RECOMPUTEDATASTATUS.getText());
        if (mutexMap.containsValue(Boolean.FALSE)) {
            // Maps the refused encrypted keys back to their readable combinations for the message,
            // then releases every lock of this request before throwing.
            Set<String> wrongMutex = mutexMap.entrySet().stream().filter(p -> !p.getValue()).map(p -> ctx.getEncryptRelation().remove(p.getKey())).collect(Collectors.toSet());
            unlockDimCombine(ctx);
            throw new KDBizException(String.format(ResManager.loadKDString("相关联的[%s]维度组合分录正在打回或审核中，请稍后操作。",
                    "AdjustCheckServiceHelper_9", "fi-bcm-business"), wrongMutex));
        }
    }

    private static void unlockDimCombine(AdjustCheckContext ctx) {
        if (isFromAllInOnExecute() || isFromBatchInvestOnExecute() || ctx.getDimComLocks().isEmpty())
            return;
        MutexServiceHelper.batchRelease(new ArrayList<>(ctx.getEncryptDimComLockKeys()), "bcm_rptadjust", AdjustOperationStatusEnum.RECOMPUTEDATASTATUS.getText());
        // Clearing the keys makes a second release call return early.
        ctx.getDimComLocks().clear();
    }

    /**
     * True when the current thread has cached the all_in_one_thread flag, which skips locking.
     */
    public static boolean isFromAllInOnExecute() {
        return ThreadCache.exists("all_in_one_thread");
    }

    public static boolean isFromBatchInvestOnExecute() {
        return ThreadCache.exists("all_in_one_thread_invest");
    }

    private static void addLog(String msg) {
        WatchLoggerUtil.debug(LOG, msg);
    }

    /**
     * Resource text used as the error log type for send-back recomputation; getAuditDesc gives the
     * audit one.
     */
    public static String getBackDesc() {
        return ResManager.loadKDString("分录打回重算", "AdjustCheckServiceHelper_11", "fi-bcm-business");
    }

    public static String getAuditDesc() {
        return ResManager.loadKDString("分录审核重算", "AdjustCheckServiceHelper_10", "fi-bcm-business");
    }
}
