package kd.fi.bcm.business.adjust.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;

/**
 * Helpers for converting adjustment entries: rate difference rows, group and row sequences, the
 * entry conversion settings and the user-defined conversion rules.
 */
public class AdjustConvertUtil {

    private AdjustConvertUtil() {
    }

    /** Tests an entry row type: true for the currency and rate difference rows. */
    public static Predicate<Integer> getDiffTest() {
        Set<String> diffTypes = new HashSet<>(2);
        diffTypes.add(String.valueOf(AdjustEntryRowTypeEnum.ENTRYROWTYPE_CURR_DIFF.getValue()));
        diffTypes.add(String.valueOf(AdjustEntryRowTypeEnum.ENTRYROWTYPE_RATE_DIFF.getValue()));
        return rowType -> rowType != null && diffTypes.contains(String.valueOf(rowType));
    }

    /** Tests an amount: a difference row is only created for a non-zero difference. */
    public static Predicate<BigDecimal> getDiffCreateTest() {
        return value -> !isBigDecimalEmpty(value);
    }

    public static boolean isBigDecimalEmpty(BigDecimal value) {
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    /** Maps the account's entry rate setting to the rate number. */
    public static String getRateNumberByEnumValue(String rate) {
        if (rate == null) {
            return "ClosingRate";
        }
        switch (rate) {
            case "1":
                return "ClosingRate";
            case "2":
                return "AverageRate";
            case "3":
                return "UserdefinedRate";
            default:
                return "1";
        }
    }

    /** Group number "G" followed by num, left-padded with zeros to width digits. */
    public static String createNewGroupNum(int num, int width) {
        return "G" + String.format("%0" + Math.max(width, 1) + "d", num);
    }

    /** The stored entry conversion schemes (bcm_ratecvtset) of the model and type. */
    public static List<RateCvtSetScheme> queryRateCvtSetSchemes(long modelId, int type) {
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_ratecvtset", "id,model,type,entryentity",
                new QFilter("model", "=", modelId).and("type", "=", Integer.toString(type)).toArray());
        List<RateCvtSetScheme> schemes = new ArrayList<>(dys.length);
        for (DynamicObject dy : dys) {
            schemes.add(RateCvtSetScheme.fromDy(dy));
        }
        return schemes;
    }

    /**
     * The foreign currencies an organisation's adjustments of that business type are kept in, from
     * the entry conversion settings (bcm_entrycvtcurrency) of the model.
     */
    public static Set<Long> getMultipleCurrency(long modelId, Long orgId, String bussnesstype) {
        Set<Long> currencies = new HashSet<>(4);
        DynamicObject[] settings = BusinessDataServiceHelper.load("bcm_entrycvtcurrency", "id,model,businesstype,entryentity",
                new QFilter("model", "=", modelId).toArray());
        for (DynamicObject setting : settings) {
            String bizTypes = setting.getString("businesstype");
            if (bussnesstype != null && bizTypes != null && !bizTypes.isEmpty()
                    && !java.util.Arrays.asList(bizTypes.split(",")).contains(bussnesstype)) {
                continue;
            }
            boolean orgMatched = false;
            Set<Long> settingCurrencies = new HashSet<>(4);
            for (DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
                String dimNum = row.getString("dimensionnum");
                long memberId = row.getLong("memberid");
                if ("Entity".equals(dimNum) && orgId != null && memberId == orgId) {
                    orgMatched = true;
                } else if ("Currency".equals(dimNum) && memberId != 0L) {
                    settingCurrencies.add(memberId);
                }
            }
            if (orgMatched) {
                currencies.addAll(settingCurrencies);
            }
        }
        return currencies;
    }

    /** The enabled user-defined conversion rules of the model effective for the scenario, year and period. */
    public static List<DynamicObject> getUserDefindedList(long modelId, long yearId, long scenarioId, long periodId) {
        DynamicObject[] udfs = BusinessDataServiceHelper.load("bcm_userdefcvtformula",
                "id,model,status,scenario,executionorder,effective,entryentity",
                new QFilter("model", "=", modelId).and("status", "=", "1").toArray());
        List<Long> yearIds = kd.fi.bcm.business.serviceHelper.DimensionServiceHelper.getYearIdsByModel(modelId);
        List<DynamicObject> list = new ArrayList<>(udfs.length);
        for (DynamicObject udf : udfs) {
            DynamicObject scenario = udf.getDynamicObject("scenario");
            if (scenario != null && scenario.getLong("id") != scenarioId) {
                continue;
            }
            DynamicObjectCollection effectives = udf.getDynamicObjectCollection("effective");
            if (!ConvertDifferenceHandle.isApply(yearId, periodId, effectives, yearIds)) {
                continue;
            }
            list.add(udf);
        }
        return list;
    }

    /** Groups the rules by execution order, ascending. */
    public static Map<Integer, List<DynamicObject>> createSeqGroup(List<DynamicObject> udfs) {
        Map<Integer, List<DynamicObject>> seqGroup = new TreeMap<>();
        for (DynamicObject dy : udfs) {
            seqGroup.computeIfAbsent(dy.getInt("executionorder"), k -> new ArrayList<>(10)).add(dy);
        }
        return seqGroup;
    }

    public static void resetSeq(List<DynamicObject> entries) {
        resetSeq(entries, true);
    }

    /**
     * Renumbers the rows of one adjustment: dseq restarts at 1 within each group, padded to the
     * width of the row count. With resetGroupNum the groups are renumbered G1, G2, ... in order of
     * first appearance.
     */
    public static void resetSeq(List<DynamicObject> entries, boolean resetGroupNum) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        int width = String.valueOf(entries.size()).length();
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject entry : entries) {
            String group = entry.getString("groupnum");
            groups.computeIfAbsent(group == null ? "" : group, k -> new ArrayList<>()).add(entry);
        }
        int groupIndex = 1;
        for (List<DynamicObject> rows : groups.values()) {
            String groupNum = createNewGroupNum(groupIndex++, width);
            int seq = 1;
            for (DynamicObject row : rows) {
                if (resetGroupNum) {
                    row.set("groupnum", groupNum);
                }
                row.set("dseq", String.format("%0" + width + "d", seq++));
            }
        }
    }

    /** Renumbers the rows as {@link #resetSeq(List, boolean)}, then sets their showseq in the order of the sort rule. */
    public static void resetSeq(List<DynamicObject> entries, boolean resetGroupNum, AdjustDataSortRuleEnum rule) {
        resetSeq(entries, resetGroupNum);
        setAdjustDataShowSeq(entries, rule);
    }

    public static void setAdjustDataShowSeq(List<DynamicObject> datas) {
        setAdjustDataShowSeq(datas, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
    }

    /** Sets showseq 1..n on the rows of one adjustment in the order of the sort rule. */
    public static void setAdjustDataShowSeq(List<DynamicObject> datas, AdjustDataSortRuleEnum rule) {
        if (datas == null || datas.isEmpty()) {
            return;
        }
        Comparator<DynamicObject> bySeq = Comparator.comparing(d -> seqKey(d.getString("dseq")));
        Comparator<DynamicObject> comparator = rule == AdjustDataSortRuleEnum.SEQ_SORT ? bySeq
                : Comparator.<DynamicObject, String>comparing(d -> seqKey(d.getString("groupnum"))).thenComparing(bySeq);
        List<DynamicObject> sorted = new ArrayList<>(datas);
        sorted.sort(comparator);
        int showSeq = 1;
        for (DynamicObject data : sorted) {
            data.set("showseq", showSeq++);
        }
    }

    /** Sets the show sequence per adjustment over rows of several adjustments. */
    public static void setAdjustDataShowSeqByMoreAdjust(Collection<DynamicObject> datas, AdjustDataSortRuleEnum rule) {
        Map<Object, List<DynamicObject>> byAdjust = datas.stream().collect(Collectors.groupingBy(d -> {
            Object adjust = d.get("adjust");
            return adjust instanceof DynamicObject ? ((DynamicObject) adjust).getPkValue() : String.valueOf(adjust);
        }, LinkedHashMap::new, Collectors.toList()));
        byAdjust.values().forEach(rows -> setAdjustDataShowSeq(rows, rule));
    }

    /** Pads the digits of a sequence so that "G2" sorts before "G10" and "2" before "10". */
    private static String seqKey(String seq) {
        if (seq == null) {
            return "";
        }
        String digits = seq.replaceAll("\\D", "");
        String prefix = seq.replaceAll("\\d", "");
        return prefix + String.format("%20s", digits);
    }

    /**
     * Recomputes the rate difference rows of the given adjustments: old difference rows are
     * removed and new ones created from the converted rows.
     */
    public static OperationResult calRateDiff(Long modelId, Long scenarioId, Long yearId, Long periodId, Set<Long> adjustIds) {
        OperationResult result = new OperationResult();
        result.setBillCount(adjustIds.size());
        result.setSuccess(true);
        AdjustRateDiffCreateService service = new AdjustRateDiffCreateService(modelId, scenarioId, yearId, periodId);
        DynamicObject[] adjusts = BusinessDataServiceHelper.load("bcm_rptadjust", "id,number,multiplecurrency,cvtbeforecurrency",
                new QFilter("id", "in", adjustIds).toArray());
        StringBuilder message = new StringBuilder();
        for (DynamicObject adjust : adjusts) {
            long adjustId = adjust.getLong("id");
            DynamicObject[] datas = BusinessDataServiceHelper.load("bcm_rptadjustdata", "*",
                    new QFilter("adjust", "=", adjustId).toArray());
            List<DynamicObject> rows = new ArrayList<>(java.util.Arrays.asList(datas));
            try {
                List<DynamicObject> newRows = service.createRateDiffSingleElim(rows, "1".equals(adjust.getString("multiplecurrency")));
                DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter("adjust", "=", adjustId).toArray());
                if (!newRows.isEmpty()) {
                    SaveServiceHelper.save(newRows.toArray(new DynamicObject[0]));
                }
                result.addSuccessPkId(adjustId);
            } catch (RuntimeException e) {
                result.setSuccess(false);
                message.append(adjust.getString("number")).append(": ").append(e.getMessage()).append('\n');
            }
        }
        if (message.length() > 0) {
            result.setMessage(message.toString());
        }
        return result;
    }
}
