/*
 * Builds intercompany check records from report data and normalizes them before returning.
 * check(rs) first groups result-set rows into records through doGroup and doConvert, while
 * check(recs, mode) starts from existing records; both then run doDiff, which balances each
 * record, re-resolves member IDs and renumbers entries, and finally doRemoveZero. doGroup keeps
 * transaction-currency rows as data and looks up each row's goal-currency and "OC" amounts by
 * rewriting its dimension key. Subclasses supply getElimType, which selects the templates, and the
 * shared context holds dimensions, parent map, org status and a property bag that doConvert writes
 * to.
 */
package kd.fi.bcm.business.check.executor;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.diff.DiffHandler;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.check.model.ReportData;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

public abstract class AbstractCheckExecutor implements ICheckExecutor {

    /**
     * Shared context supplying dimensions, templates, field mapping, common-parent map, org status
     * and named properties; doConvert also writes back into it.
     */
    protected ICheckContext ctx;

    public AbstractCheckExecutor(ICheckContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public List<CheckRecord> check(List<CheckRecord> recs, DiffModeEnum mode) {
        // Zero removal runs last, on the entries as balancing left them.
        doDiff(recs, mode);
        doRemoveZero(recs);
        return recs;
    }

    @Override
    public List<CheckRecord> check(IMDResultSet rs) {
        // The cast requires an MDResultSet; doGroup returns null when there are no templates or no
        // usable rows, and the later steps tolerate null, so null can be returned.
        List<CheckRecord> recs = doGroup((MDResultSet) rs);
        doDiff(recs, null);
        doRemoveZero(recs);
        return recs;
    }

    protected void doDiff(List<CheckRecord> recs, DiffModeEnum diffMode) {
        if (recs == null || recs.size() == 0) {
            return;
        }

        // A non-null mode overrides every record's own diff mode; with null each record is
        // balanced by its own getDiffMode value.
        recs.stream().forEach(e -> DiffHandler.balance(e, diffMode != null ? diffMode.getValue() : e.getDiffMode()));

        // 重新解析分录的维度成员ID
        recs.stream().forEach(r -> {
            r.getEntries().forEach(e -> {
                // Only entries flagged isDi are re-resolved by number; the internal company ID is
                // filled only when it is null or 0 and a number exists, so an ID already set is
                // kept.
                if (e.isDi()) {
                    e.setEntryorg(CheckUtil.getMembIdFromCache(ctx, PresetConstant.ENTITY_DIM, e.getEntryorgnumber()));
                    if (ctx.isSpptMyCompany()) {
                        e.setEntrymycompany(CheckUtil.getMembIdFromCache(ctx, PresetConstant.MYCOMPANY_DIM,
                                e.getEntrymycompanynumber()));
                    }
                    if ((e.getEntrycompany() == null || e.getEntrycompany() == 0) && e.getEntrycompanynumber() != null) {
                        e.setEntrycompany(CheckUtil.getMembIdFromCache(ctx, PresetConstant.INTERNALCOMPANY_DIM,
                                e.getEntrycompanynumber()));
                    }
                }
            });
        });

        // Each record's entry list is independent, so sorting them in parallel is fine; numbering
        // waits until every list is sorted.
        recs.parallelStream().forEach(r -> r.getEntries().sort(CheckRecord.Entry::compareTo));
        // Sequence numbers restart at 0 per record in sorted order, so three entries get 0, 1 and
        // 2.
        recs.stream().forEach((r) -> {
            int i = 0;
            for (CheckRecord.Entry e : r.getEntries()) {
                e.setSeq(i++);
            }
        });
    }

    protected void doRemoveZero(List<CheckRecord> recs) {
        if (recs == null || recs.size() == 0) {
            return;
        }
        List<CheckRecord> needRemoveRec = new ArrayList<>(10);
        for (CheckRecord rec : recs) {
            List<CheckRecord.Entry> entries = rec.getEntries();
            if (entries.size() > 0) {
                List<CheckRecord.Entry> needRemoveEntry = new ArrayList<>(10);
                for (CheckRecord.Entry entry : entries) {
                    // compareTo rather than equals, so 0 and 0.00 both count as zero despite
                    // differing scales.
                    if (entry.getValue().compareTo(BigDecimal.ZERO) == 0) {
                        needRemoveEntry.add(entry);
                    }
                }
                if (needRemoveEntry.size() > 0) {
                    entries.removeAll(needRemoveEntry);
                }
            }
            // A record that had no entries or lost all of them is dropped as well.
            if (entries.size() == 0) {
                needRemoveRec.add(rec);
            }
        }
        recs.removeAll(needRemoveRec);
    }

    protected List<CheckRecord> doGroup(MDResultSet rs) {
        List<CheckTmpl> tmpls = getTmplList(ctx);
        if (tmpls == null || tmpls.isEmpty()) {
            return null;
        }

        // beforeFirst rewinds the set so it is read from the start even if it was already
        // consumed.
        List<ReportData> datas = new ArrayList<>(rs.getFetchSize());
        rs.beforeFirst();

        Map<String, Row> ecDataMap = new HashMap<>();
        Map<String, Row> ocDataMap = new HashMap<>();
        while (rs.next()) {
            Row row = rs.getRow();
            if (checkRow(row)) {
                String tc = CheckUtil.getTc(ctx, row);
                String ec = CheckUtil.getCurrencyGoal(ctx, row);
                String currency = row.getString(PresetConstant.CURRENCY_DIM);

                // One row can land in more than one bucket, for example in both datas and
                // ecDataMap when tc equals ec; rows with the same key overwrite earlier ones in
                // the maps.
                if (currency.equals(tc)) {
                    datas.add(buildReportData(row, ctx.getFieldMapped()));
                }
                if (currency.equals(ec)) {
                    ecDataMap.put(genDataKey(ctx, row), row);
                }
                if (currency.equals("OC")) {
                    ocDataMap.put(genDataKey(ctx, row), row);
                }
            }
        }

        boolean isChangeProcess = false;
        // 包含ADJ且支持ADJ校验时，将报表数据放入折算币数据中比较
        if (ctx.isIncludeADJ()
                && ConfigServiceHelper.getBoolParam(ctx.getModel().p1, "isSupportCheckADJRule")
                && ctx.getProperty("rptdata") != null) {
            isChangeProcess = true;
            MDResultSet rptdata = (MDResultSet) ctx.getProperty("rptdata");
            rptdata.beforeFirst();
            while (rptdata.next()) {
                Row rptRow = rptdata.getRow();
                ecDataMap.put(genDataKey(ctx, rptRow), rptRow);
            }
        }
        for (ReportData data : datas) {
            String tc = CheckUtil.getTc(ctx, data.getRow());
            String ec = CheckUtil.getCurrencyGoal(ctx, data.getRow());
            data.setEc(ec);
            data.setTc(tc);

            String entity = data.getRow().getString(PresetConstant.ENTITY_DIM);
            String tcKey = genDataKey(ctx, data.getRow());
            // Swaps only the currency segment, e.g. with tc "CNY" and ec "USD", "&<currency
            // dim>CNY&" becomes "&<currency dim>USD&", giving the key of the goal-currency
            // counterpart.
            String ecKey = tcKey.replace("&" + PresetConstant.CURRENCY_DIM + tc + "&",
                    "&" + PresetConstant.CURRENCY_DIM + ec + "&");
            if (isChangeProcess) {
                String realEntity = entity;
                // Report data lookups use process Rpt instead of TARPT, and an entity like "X_Y"
                // is reduced to the piece after the first underscore, "Y" (for "A_B_C" it is "B").
                ecKey = ecKey.replace("&" + PresetConstant.PROCESS_DIM + "TARPT" + "&",
                        "&" + PresetConstant.PROCESS_DIM + "Rpt" + "&");
                if (entity.contains("_")) {
                    realEntity = entity.split("_")[1];
                }
                // No leading "&" here, so the entity segment is also matched when it is the first
                // dimension in the key.
                ecKey = ecKey.replace(PresetConstant.ENTITY_DIM + entity + "&",
                        PresetConstant.ENTITY_DIM + realEntity + "&");
            }

            // A missing counterpart row yields zero rather than null.
            Row ecRow = ecDataMap.get(ecKey);
            if (ecRow != null) {
                data.setEcValue(ecRow.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField()));
            } else {
                data.setEcValue(BigDecimal.ZERO);
            }
            // 设置OC数据
            String ocKey = genDataKey(ctx, data.getRow()).replace("&" + PresetConstant.CURRENCY_DIM + tc + "&",
                    "&" + PresetConstant.CURRENCY_DIM + "OC" + "&");
            Row ocRow = ocDataMap.get(ocKey);
            if (ocRow != null) {
                data.setOcValue(ocRow.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField()));
            } else {
                data.setOcValue(BigDecimal.ZERO);
            }
        }

        if (datas.size() == 0) {
            return null;
        }

        // Three-level grouping: currency, then the entity pair key, then the template chosen by
        // genCheckTmplKey from tmpls.
        Map<String, Map<EntityKey, Map<CheckTmpl, List<ReportData>>>> rows = datas.parallelStream()
                .collect(Collectors.groupingBy(ReportData::getCurrency, Collectors.groupingBy(ReportData::genEntityKey,
                        Collectors.groupingBy(e -> e.genCheckTmplKey(tmpls)))));
        return doConvert(rows);
    }

    protected ElimTypeEnum getElimType() {
        // check(rs) reaches this through getTmplList, so subclasses that use that path must
        // override it.
        throw new KDBizException(ResManager.loadKDString("子类必须重写getElimType方法", "AbstractCheckExecutor_1",
                "fi-bcm-business", new Object[0]));
    }

    private List<CheckTmpl> getTmplList(ICheckContext ctx) {
        return ctx.getCheckTmplMap().get(getElimType().getNumber());
    }

    private ReportData buildReportData(Row row, Map<String, String> fieldMapped) {
        ReportData data = new ReportData(row, fieldMapped);
        data.setValue(row.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField()));
        return data;
    }

    /**
     * 从报表数据中过滤出用来生成校验的合法数据.
     */
    private boolean checkRow(Row row) {
        // When my-company is not supported, the entity itself stands in as my-company.
        String entity = CheckUtil.convertToRealEntity(row.getString(PresetConstant.ENTITY_DIM));
        String iccompany = row.getString(PresetConstant.INTERNALCOMPANY_DIM);
        String mycompany = CheckUtil.convertToRealEntity(
                ctx.isSpptMyCompany() ? row.getString(PresetConstant.MYCOMPANY_DIM) : entity);

        boolean isNumber;
        // The amount is only parsed here to test it; any throwable marks the row non-numeric and
        // rejects it.
        try {
            row.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField());
            isNumber = true;
        } catch (Throwable t) {
            isNumber = false;
        }

        boolean isPass = true;
        if (ctx.isSpptMyCompany()) {
            // Rejects a row whose entity is itself the common parent of its my-company and
            // internal-company pair.
            Pair<Long, String> parent = ctx.getParentMap().get(EntityKey.genKey(mycompany, iccompany));
            if (parent != null && Objects.equals(parent.p2, entity)) {
                isPass = false;
            }
        }
        // 单公司方案，不参与校验的组织过滤掉
        if (ctx.isCompany()) {
            // In a single-company scheme a row is kept only if either side equals the checked
            // entity's number.
            return isNumber && isPass && (mycompany.equals(ctx.getCheckParam().getEntity().p2)
                    || iccompany.equals(ctx.getCheckParam().getEntity().p2));
        }

        return isNumber && isPass;
    }

    /**
     * 数据转换成校验记录，过滤出合法互抵的校验数据.
     */
    private List<CheckRecord> doConvert(Map<String, Map<EntityKey, Map<CheckTmpl, List<ReportData>>>> rows) {
        Map<EntityKey, Pair<Long, String>> parentMap = ctx.getParentMap();
        if (parentMap == null) {
            throw new KDBizException(
                    ResManager.loadKDString("未初始化两两公司的共同上级", "AbstractCheckExecutor_2", "fi-bcm-business", new Object[0]));
        }

        List<CheckRecord> recList = new ArrayList<>(rows.size());
        // 判断数据是否可以互抵
        rows.forEach((c, m1) -> {
            m1.forEach((e, m2) -> {
                // 共同上级为Entity或本方与对方相同时跳过
                if ("Entity".equals(parentMap.get(e).p2) || e.getMycompany().equals(e.getCompany())) {
                    return;
                }

                // 共同上级状态为否时生成校验记录，否则标记该共同上级
                if (!ctx.getOrgStatus().getOrDefault(parentMap.get(e).p2, false)) {
                    m2.forEach((t, d) -> {
                        // 模板没有对应的公式定义时跳过
                        if (t.getNumber() == null || t.getId() == 0) {
                            return;
                        }

                        // The true variant is always attempted; the false variant only for
                        // templates that are not isGroupDC, and null results are discarded.
                        CheckRecord rec1 = CheckRecordHelper.newCheckRecord(ctx, c, e, t, d, true);
                        if (rec1 != null) {
                            recList.add(rec1);
                        }
                        if (!t.isGroupDC()) {
                            CheckRecord rec2 = CheckRecordHelper.newCheckRecord(ctx, c, e, t, d, false);
                            if (rec2 != null) {
                                recList.add(rec2);
                            }
                        }

                    });
                } else {
                    // 记录该共同上级，标记为-1
                    Map<String, Set<Long>> subMap = (Map<String, Set<Long>>) ctx
                            .getProperty("AllInOneSubmitted");
                    // The property map is created on first use and stored back each time; putting
                    // replaces any earlier set for the same parent with {-1}.
                    if (subMap == null) {
                        subMap = new HashMap<>();
                    }
                    subMap.put(parentMap.get(e).p2, Sets.newHashSet(-1L));
                    ctx.putProperty("AllInOneSubmitted", subMap);
                }
            });
        });

        return recList;
    }

    /**
     * Concatenates, in getAllDims order, each dimension name (the mapped field name for preset
     * dimensions) with the row's value and "&", then drops the final "&"; dims a and b with values
     * 1 and 2 give "a1&b2".
     */
    private String genDataKey(ICheckContext ctx, Row row) {
        StringBuilder sb = new StringBuilder();
        for (String dim : ctx.getAllDims()) {
            if (CheckConstant.PRESET_DIMFIELDS.contains(dim)) {
                dim = ctx.getFieldMapped().get(dim);
            }
            sb.append(dim);
            sb.append(row.getString(dim));
            sb.append("&");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

}
