package kd.fi.bcm.business.convert.convertor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.YearScopeEnum;

/**
 * Conversion differences. After the converted values are saved, each converted roll-forward no longer
 * adds up: the ending balance converted at the closing rate differs from the converted opening balance
 * plus the converted movements. The gap of every cell is written to the translation difference change
 * type (CPTraDif), so the converted roll-forward balances again.
 * <p>
 * Also decides whether a setting with effective years and periods applies in a period (isApply).
 */
public class ConvertDifferenceHandle {
    /** Change type holding the closing balance. */
    public static final String ENDING_BALANCE = "EndingBalance";
    /** Change type receiving the current period translation difference. */
    public static final String CP_TRADIF = "CPTraDif";
    /** Change type of the year's translation difference, never part of the period's movements. */
    public static final String FY_TRADIF = "FYTraDif";

    private final ICvtContext ctx;

    public ConvertDifferenceHandle(ICvtContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Computes and saves the translation differences of the converted cells; returns how many cells
     * were written. Nothing happens for a model without a change type dimension or without the
     * difference change type, or when source and target currency are the same.
     */
    public int generate() {
        String model = ctx.getModelVo().number;
        if (ctx.getCvtCurrencyVo().number == null || ctx.getCvtCurrencyVo().number.equals(ctx.getSrcCurrencyVo().number)
                || !MemberReader.isExistChangeTypeDimension(model)
                || !MemberReader.isExistMember(model, PresetConstant.CHANGETYPE_DIM, CP_TRADIF)
                || !MemberReader.isExistMember(model, PresetConstant.CHANGETYPE_DIM, ENDING_BALANCE)) {
            return 0;
        }
        String[] dims = ctx.getSelectDimKes();
        int ctIndex = Arrays.asList(dims).indexOf(PresetConstant.CHANGETYPE_DIM);
        if (ctIndex < 0) {
            return 0;
        }
        String measure = ctx.getMeasures()[0];
        SQLBuilder sql = new SQLBuilder(model);
        sql.addSelectField(dims);
        sql.addMeasures(ctx.getMeasures());
        sql.addFilter(PresetConstant.ENTITY_DIM, ctx.getCvtOrgVo().number);
        sql.addFilter(PresetConstant.FY_DIM, ctx.getCvtYearVo().number);
        sql.addFilter(PresetConstant.PERIOD_DIM, ctx.getCvtPeriodVo().number);
        sql.addFilter(PresetConstant.SCENE_DIM, ctx.getScenarioVo().number);
        sql.addFilter(PresetConstant.CURRENCY_DIM, ctx.getCvtCurrencyVo().number);
        sql.addFilter(PresetConstant.PROCESS_DIM, "ADJ".equals(ctx.getProcess()) ? "TADJ" : "IRpt");
        if (ctx.getConvertAudittrial() != null) {
            sql.addFilter(PresetConstant.AUDITTRIAL_DIM, ctx.getConvertAudittrial());
        }
        sql.setOnlyNumber(true);
        IMDResultSet rs = OlapServiceHelper.queryData(sql);

        // Per cell without change type: the converted ending balance and the sum of every other
        // converted change type except the differences themselves.
        Map<String, String[]> keys = new LinkedHashMap<>(16);
        Map<String, BigDecimal> ending = new HashMap<>(16);
        Map<String, BigDecimal> movements = new HashMap<>(16);
        rs.beforeFirst();
        while (rs.next()) {
            if (!(rs.getOriginalValue(measure) instanceof Number)) {
                continue;
            }
            String[] members = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                members[i] = rs.getString(dims[i]);
            }
            String changeType = members[ctIndex];
            if (CP_TRADIF.equals(changeType) || FY_TRADIF.equals(changeType)) {
                continue;
            }
            members[ctIndex] = CP_TRADIF;
            String key = String.join("|", members);
            keys.putIfAbsent(key, members);
            BigDecimal val = rs.getBigDecimal(measure);
            if (ENDING_BALANCE.equals(changeType)) {
                ending.merge(key, val, BigDecimal::add);
            } else {
                movements.merge(key, val, BigDecimal::add);
            }
        }
        List<Pair<String[], Object>> cells = new ArrayList<>(keys.size());
        keys.forEach((key, members) -> {
            BigDecimal diff = ending.getOrDefault(key, BigDecimal.ZERO).subtract(movements.getOrDefault(key, BigDecimal.ZERO));
            cells.add(Pair.onePair(members, diff.signum() == 0 ? null : diff));
        });
        if (cells.isEmpty()) {
            return 0;
        }
        OlapSaveBuilder save = new OlapSaveBuilder(model);
        save.setNeedMonitorDataStatus(ctx.isNeedMonitorDataStatus());
        save.setCrossDimensions(dims);
        save.setMeasures(ctx.getMeasures());
        save.setCellSet(cells);
        save.doSave();
        return cells.size();
    }

    /**
     * Whether a setting applies in the year and period. Each effective row has applytype ("1" applies,
     * otherwise excludes), an optional year with its yearscope (1 that year, 2 all years, 3 that year
     * and before, 4 that year and after; yearIds gives the years in order) and an optional period. No
     * rows means always; a matching exclusion means never; otherwise, when there are applying rows one
     * of them must match.
     */
    public static boolean isApply(Long yearId, Long periodId, DynamicObjectCollection effectives, List<Long> yearIds) {
        if (effectives == null || effectives.isEmpty()) {
            return true;
        }
        boolean hasApply = false;
        boolean applied = false;
        for (DynamicObject row : effectives) {
            boolean apply = "1".equals(String.valueOf(row.get("applytype")));
            boolean match = matchYear(yearId, idOf(row.get("effectiveyear")), String.valueOf(row.get("yearscope")), yearIds)
                    && matchPeriod(periodId, idOf(row.get("effectiveperiod")));
            if (apply) {
                hasApply = true;
                applied |= match;
            } else if (match) {
                return false;
            }
        }
        return !hasApply || applied;
    }

    private static boolean matchYear(Long yearId, long effYear, String scope, List<Long> yearIds) {
        if (effYear == 0L || YearScopeEnum.ALLYEAR.getValue().equals(scope)) {
            return true;
        }
        if (yearId == null) {
            return false;
        }
        if ("3".equals(scope) || "4".equals(scope)) {
            int cur = yearIds == null ? -1 : yearIds.indexOf(yearId);
            int eff = yearIds == null ? -1 : yearIds.indexOf(effYear);
            if (cur < 0 || eff < 0) {
                return yearId == effYear;
            }
            return "3".equals(scope) ? cur <= eff : cur >= eff;
        }
        return yearId == effYear;
    }

    private static boolean matchPeriod(Long periodId, long effPeriod) {
        return effPeriod == 0L || (periodId != null && periodId == effPeriod);
    }

    private static long idOf(Object val) {
        if (val instanceof DynamicObject) {
            Object pk = ((DynamicObject) val).getPkValue();
            return pk == null ? 0L : Long.parseLong(pk.toString());
        }
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        if (val instanceof String && !((String) val).isEmpty()) {
            return Long.parseLong((String) val);
        }
        return 0L;
    }
}
