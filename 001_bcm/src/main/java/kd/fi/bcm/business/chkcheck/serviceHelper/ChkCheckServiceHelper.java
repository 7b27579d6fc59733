package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkResultModel;
import kd.fi.bcm.business.chkcheck.model.MemberRangeEntry;
import kd.fi.bcm.business.chkcheck.serviceHelper.service.AbstractChkCheckService;
import kd.fi.bcm.business.chkcheck.serviceHelper.service.ChkCheckCheckUpReportRecheckService;
import kd.fi.bcm.business.chkcheck.serviceHelper.service.ChkCheckCheckUpReportService;
import kd.fi.bcm.business.chkcheck.serviceHelper.service.ChkCheckScheduleService;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * The check formulas of a model (bcm_chkformulasetting) and their check reports (bcm_chkreport): finding
 * the formulas that apply to a report, expanding and evaluating them, recording the results, and reading
 * the check status of reports (bcm_status).
 */
public class ChkCheckServiceHelper {

    private static final String SETTING = "bcm_chkformulasetting";
    private static final String REPORT = "bcm_chkreport";
    private static final String STATUS = "bcm_status";
    private static final Pattern V_PATTERN = Pattern.compile("V\\(");
    private static final Pattern X_PATTERN = Pattern.compile("X\\(");
    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?%?");
    private static final Pattern PERCENT = Pattern.compile("(-?\\d+(\\.\\d+)?)%");
    private static final Pattern QUOTED_PARAM = Pattern.compile("\"([^\".]+)\\.([^\"]*)\"");
    private static final Set<String> SPECIAL_FUNCTIONS = new HashSet<>(java.util.Arrays.asList("ROUND", "ABS"));
    private static final Set<String> JUDGE_FUNCTIONS = new HashSet<>(java.util.Arrays.asList("IF", "AND", "OR", "NOT"));

    // ------------------------------------------------------------------ checks

    /** Runs the check formulas of the context's report and gives the overall result. */
    public static CheckResultenum check(ICalContext ctx) {
        AbstractChkCheckService service;
        if (ctx.getProperty("reportIds") != null && Boolean.TRUE.equals(ctx.getProperty("isRecheck"))) {
            service = ChkCheckCheckUpReportRecheckService.getInstance();
        } else if (ctx.getProperty("reportIds") != null) {
            service = ChkCheckCheckUpReportService.getInstance();
        } else {
            service = ChkCheckScheduleService.getInstance();
        }
        // the status builder reads the context's template as tmpId: the template "temp" names, else 0 (none)
        if (ctx.getProperty("tmpId") == null) {
            DynamicObject tmp = ctx.getProperty("temp") == null ? null : QueryServiceHelper.queryOne("bcm_templateentity", "id",
                    new QFilter[]{new QFilter("model", "=", ctx.getModelId()), new QFilter("number", "=", ctx.getProperty("temp"))});
            ctx.setProperty("tmpId", tmp == null ? 0L : tmp.getLong("id"));
        }
        return service.check(new CalculateService(ctx));
    }

    /**
     * The check of a scheduled (intelligent) run; it names no template (tmpId 0, which the status builder reads).
     * A context for several organisations (orgIds) is checked one organisation at a time, each in a context of
     * its own with the same check source; the result is the worst of theirs.
     */
    public static CheckResultenum intelligentScheduleCheck(ICalContext ctx) {
        List<Long> orgIds = ctx.getProperty("orgIds");
        if (orgIds != null && orgIds.size() > 1) {
            CheckResultenum result = CheckResultenum.SUCCESS;
            for (Long orgId : orgIds) {
                kd.fi.bcm.business.formula.calculate.ctx.CalContext one = new kd.fi.bcm.business.formula.calculate.ctx.CalContext(
                        ctx.getCubeNumber(), ctx.getProcess(), Collections.singletonList(Pair.onePair(
                        MemberReader.findEntityMemberById(ctx.getCubeNumber(), orgId).getNumber(), orgId)),
                        ctx.getYear(), ctx.getPeriod(), ctx.getScenario());
                one.setProperty("chksourcetype", ctx.getProperty("chksourcetype"));
                CheckResultenum r = intelligentScheduleCheck(one);
                result = r.getIndex() > result.getIndex() ? r : result;
            }
            return result;
        }
        ctx.setProperty("tmpId", 0L);
        return ChkCheckScheduleService.getInstance().check(new CalculateService(ctx));
    }

    /** Clears the stored check status of the context's report, so it counts as not yet checked. */
    public static void resetCheckStatus(ICalContext ctx) {
        DeleteServiceHelper.delete(STATUS, getComFilter(ctx).toArray(new QFilter[0]));
    }

    /**
     * The check of an adjustment: for its organisation, period and currency the check formulas run; the
     * result ("isPass": true/false, "msg") or null when nothing is checked.
     */
    public static Map<String, String> adjustCheck(long adjustId, boolean isSingle) {
        DynamicObject adjust = BusinessDataServiceHelper.loadSingle(adjustId, "bcm_rptadjust");
        if (adjust == null) {
            return null;
        }
        String cube = adjust.getString("model.number");
        // the adjustment's organisation: its entity, else the one the entry page saves it under (belongorg)
        String org = adjust.get("entity") != null ? "entity" : "belongorg";
        kd.fi.bcm.business.formula.calculate.ctx.CalContext ctx = new kd.fi.bcm.business.formula.calculate.ctx.CalContext(cube,
                adjust.getString(org + ".number"), adjust.getString("year.number"), adjust.getString("period.number"),
                adjust.getString("scenario.number"), adjust.getString("currency.number"));
        ctx.setProperty("modelId", adjust.getLong("model.id"));
        ctx.setProperty("orgId", adjust.getLong(org + ".id"));
        ctx.setProperty("yearId", adjust.getLong("year.id"));
        ctx.setProperty("periodId", adjust.getLong("period.id"));
        ctx.setProperty("scenarioId", adjust.getLong("scenario.id"));
        ctx.setProperty("isleaf", isSingle);
        CheckResultenum result = check(ctx);
        if (result == CheckResultenum.NOFORMULA) {
            return null;
        }
        // as the entry's save reads it: "isPass" "false" blocks the commit, a non-empty "msg" lets it commit with a warning
        Map<String, String> map = new HashMap<>(2);
        map.put("isPass", result == CheckResultenum.FAIL ? "false" : "true");
        map.put("msg", result == CheckResultenum.SUCCESS ? "" : ResManager.loadKDString("勾稽检查不通过。", "ChkCheckServiceHelper_0", "fi-bcm-business", new Object[0]));
        return map;
    }

    // ------------------------------------------------------------------ context preparation

    /** Puts the context's model, organisation, scenario, year and period ids on it as properties. */
    public static void fillCommonProperty2CTX(ICalContext ctx) {
        ctx.setProperty("modelId", ctx.getModelId());
        ctx.setProperty("orgId", ctx.getOrgId());
        ctx.setProperty("scenarioId", ctx.getScenarioId());
        ctx.setProperty("yearId", ctx.getYearId());
        ctx.setProperty("periodId", ctx.getPeriodId());
        if (ctx.getProperty("isleaf") == null) {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getCubeNumber(), ctx.getOrgId());
            ctx.setProperty("isleaf", org.isLeaf());
        }
    }

    /** The model and organisation ids of a context given by numbers, and its process ids, for finding its check settings. */
    public static void fillProperty2CTX4ChkCheckSetting(ICalContext ctx) {
        Long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
        ctx.setProperty("modelId", modelId);
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), ctx.getOrg());
        ctx.setProperty("orgId", org.getId());
        fillBpNumber2Id(ctx);
    }

    /** Process number -> id of the model's process members. */
    public static void fillBpNumber2Id(ICalContext ctx) {
        Map<String, Long> map = new HashMap<>();
        for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum("Process", ctx.getCubeNumber())) {
            map.put(node.getNumber(), node.getId());
        }
        ctx.setBpNumber2Id(map);
    }

    /** The organisation's own (ecCurrency) and parent (pcCurrency) currencies, and the context currency. */
    public static void fillCurrency(ICalContext ctx, long modelId) {
        String ec = getEcCurrency(ctx, modelId);
        ctx.setProperty("ecCurrency", ec);
        String pc = ec;
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, ctx.getOrgId());
        if (org.getParent() != null && org.getParent().getCurrency() != null) {
            pc = org.getParent().getCurrency();
        }
        ctx.setProperty("pcCurrency", pc);
    }

    /** The organisation's own currency (its currency member number). */
    public static String getEcCurrency(ICalContext ctx, long modelId) {
        Object orgId = ctx.getProperty("orgId") != null ? ctx.getProperty("orgId") : ctx.getOrgId();
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
        return org.getCurrency();
    }

    public static boolean isEcCurrency(ICalContext ctx, String ecCurrency) {
        return ctx.getCurrency() != null && ("EC".equals(ctx.getCurrency()) || ctx.getCurrency().equals(ecCurrency));
    }

    public static boolean isParentCurrency(ICalContext ctx, String pcCurrency) {
        return ctx.getCurrency() != null && ("PC".equals(ctx.getCurrency()) || ctx.getCurrency().equals(pcCurrency));
    }

    /** The process list is the process the context names. */
    public static void fillProcessListByProcess(ICalContext ctx) {
        ctx.setProcessList(new ArrayList<>(Collections.singletonList(ctx.getProcess())));
    }

    /** The ids of the context's processes ("processIds", as the status builder and the schedule's report deletion read them). */
    public static void fillProcessIdsByProcessList(ICalContext ctx) {
        Map<String, Long> bp = ctx.getBpNumber2Id();
        List<Long> ids = new ArrayList<>();
        if (ctx.getProcessList() != null && bp != null) {
            ctx.getProcessList().forEach(p -> {
                if (bp.containsKey(p)) {
                    ids.add(bp.get(p));
                }
            });
        }
        ctx.setProperty("processIds", ids); // the key the check's readers use
    }

    /** Drops from the process list the report processes that are not in the model. */
    public static void removeRptProcess(ICalContext ctx) {
        Map<String, Long> bp = ctx.getBpNumber2Id();
        if (ctx.getProcessList() != null && bp != null) {
            List<String> processes = new ArrayList<>(ctx.getProcessList());
            processes.removeIf(p -> !bp.containsKey(p));
            ctx.setProcessList(processes);
        }
    }

    /** The consolidation scheme of the context (cslSchemeId, 0 for none). */
    public static void fillCslSchem(ICalContext ctx) {
        if (ctx.getProperty("cslSchemeId") == null) {
            ctx.setProperty("cslSchemeId", 0L);
        }
    }

    /** Refuses a check when the period is closed for the organisation's data. */
    public static void checkPeriodStatus(ICalContext ctx) {
        if (!PeriodSettingHelper.checkPeriodStatus(ctx.getModelId(), ctx.getOrg(), ctx.getScenarioId(), ctx.getYearId(),
                ctx.getPeriodId(), PeriodSettingHelper.COL_DATASTATUS)) {
            throw new KDBizException(ResManager.loadKDString("期间已关闭，不能执行勾稽检查。", "ChkCheckServiceHelper_1", "fi-bcm-business", new Object[0]));
        }
    }

    /** The flow of the organisation's report for the context currency must not be submitted. */
    public static void checkFlowStatus(ICalContext ctx) {
        if (isEcCurrency(ctx, ctx.getProperty("ecCurrency"))) {
            checkEcFlowStatus(ctx);
        } else {
            checkPcFlowStatus(ctx);
        }
    }

    public static void checkEcFlowStatus(ICalContext ctx) {
        if (mcStatus(ctx).getFlow().isSubmit()) {
            throw flowSubmitted();
        }
    }

    public static void checkPcFlowStatus(ICalContext ctx) {
        if (mcStatus(ctx).getPcFlow().isSubmit()) {
            throw flowSubmitted();
        }
    }

    private static McStatus mcStatus(ICalContext ctx) {
        Object orgId = ctx.getProperty("orgparent") != null ? ctx.getProperty("orgparent") : ctx.getProperty("orgId");
        return McStatus.getMcStatus(ctx.getProperty("modelId"), orgId, ctx.getProperty("scenarioId"), ctx.getProperty("yearId"),
                ctx.getProperty("periodId"));
    }

    private static KDBizException flowSubmitted() {
        return new KDBizException(ResManager.loadKDString("流程已提交，不能执行勾稽检查。", "ChkCheckServiceHelper_2", "fi-bcm-business", new Object[0]));
    }

    /** Whether the parent currency takes no part: the organisation's parent has the same currency. */
    public static boolean pcNotInvolved(ICalContext ctx) {
        Object ec = ctx.getProperty("ecCurrency");
        Object pc = ctx.getProperty("pcCurrency");
        return ec != null && ec.equals(pc);
    }

    /** The currency a process of the report runs in: own currency for the entity report processes, else the context's. */
    public static String getCurrency(ICalContext ctx, String process, String currency) {
        if (process != null && ParamConstant.ERptProcess.contains(process) && ctx.getProperty("ecCurrency") != null) {
            return ctx.getProperty("ecCurrency");
        }
        if (currency != null) {
            return currency;
        }
        if (process != null && ParamConstant.RptProcess.contains(process) && ctx.getProperty("pcCurrency") != null) {
            return ctx.getProperty("pcCurrency");
        }
        return ctx.getCurrency();
    }

    /** The organisation the report is of (a relation member's own organisation). */
    public static Long getRealOrgId(ICalContext ctx) {
        Object orgId = ctx.getProperty("orgId");
        return orgId == null ? ctx.getOrgId() : Long.valueOf(orgId.toString());
    }

    // ------------------------------------------------------------------ formulas of a report

    /** The filters of the context's model, organisation, scenario, year and period. */
    public static List<QFilter> getComFilter(ICalContext ctx) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", ctx.getProperty("modelId")));
        filters.add(new QFilter("org", "=", ctx.getProperty("orgId")));
        filters.add(new QFilter("scenario", "=", ctx.getProperty("scenarioId")));
        filters.add(new QFilter("year", "=", ctx.getProperty("yearId")));
        filters.add(new QFilter("period", "=", ctx.getProperty("periodId")));
        return filters;
    }

    /** The filters of the reports left from an earlier check of the context's report. */
    public static List<QFilter> getDeleteDirtyFilters(ICalContext ctx) {
        List<QFilter> filters = getComFilter(ctx);
        Object processIds = ctx.getProperty("processIds");
        if (processIds instanceof Collection && !((Collection<?>) processIds).isEmpty()) {
            filters.add(new QFilter("process", "in", processIds));
        }
        return filters;
    }

    private static QFilter templateFilter(ICalContext ctx) {
        Object tmp = ctx.getProperty("templateId");
        return tmp == null ? null : new QFilter("template", "=", tmp).or(new QFilter("multitemplate.fbasedataid", "=", tmp));
    }

    /**
     * The model's check formulas (of the context's template when it names one) with that status (all for null) whose
     * organisation scope holds the context's organisation.
     */
    public static List<DynamicObject> getFormulaListByCTX(ICalContext ctx, String status) {
        List<QFilter> filters = new ArrayList<>();
        Object modelId = ctx.getProperty("modelId") != null ? ctx.getProperty("modelId") : ctx.getModelId();
        filters.add(new QFilter("model", "=", modelId));
        if (status != null) {
            filters.add(new QFilter("status", "=", status));
        }
        QFilter tmp = templateFilter(ctx);
        if (tmp != null) {
            filters.add(tmp);
        }
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject f : BusinessDataServiceHelper.load(SETTING, "*", filters.toArray(new QFilter[0]))) {
            if (isOrgInScope(f, getRealOrgId(ctx), modelId)) {
                list.add(f);
            }
        }
        return list;
    }

    /** Whether the organisation lies in one of the formula's included Entity ranges and in none of its excepted ones. */
    private static boolean isOrgInScope(DynamicObject setting, Long orgId, Object modelId) {
        boolean in = false;
        for (DynamicObject row : setting.getDynamicObjectCollection("memberrange")) {
            DynamicObject dim = row.getDynamicObject("dimension");
            if (dim == null || !"bcm_entitymembertree".equals(dim.getString("membermodel"))) {
                continue;
            }
            boolean matched = new kd.fi.bcm.business.permission.cache.MembRangeItem("bcm_entitymembertree", row.getLong("memberid"),
                    null, row.getInt("membbound"), "2".equals(row.getString("membboundtype")), modelId).isMatched(orgId);
            if (matched && ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType().equals(row.getString("limittype"))) {
                return false;
            }
            in |= matched && ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType().equals(row.getString("limittype"));
        }
        return in;
    }

    public static DynamicObject[] getAllFormulaListByCTX(ICalContext ctx, String status) {
        return getFormulaListByCTX(ctx, status).toArray(new DynamicObject[0]);
    }

    /** The formulas of the check reports the context names (reportIds). */
    public static List<DynamicObject> getFormulaListByReportId(ICalContext ctx) {
        List<Long> ids = getFormulaIdByReportId(ctx);
        return ids.isEmpty() ? new ArrayList<>()
                : new ArrayList<>(java.util.Arrays.asList(BusinessDataServiceHelper.load(SETTING, "*", new QFilter[]{new QFilter("id", "in", ids)})));
    }

    /** The same, for reports of processes other than the report processes. */
    public static List<DynamicObject> getFormulaListByReportIdExcludeProcess(ICalContext ctx) {
        return getFormulaListByReportId(ctx);
    }

    public static List<Long> getFormulaIdByReportId(ICalContext ctx) {
        List<Long> ids = new ArrayList<>();
        Object reportIds = ctx.getProperty("reportIds");
        if (reportIds == null) {
            return ids;
        }
        for (DynamicObject r : QueryServiceHelper.query(REPORT, "chkformula", new QFilter[]{new QFilter("id", "in", reportIds)})) {
            if (!ids.contains(r.getLong("chkformula"))) {
                ids.add(r.getLong("chkformula"));
            }
        }
        return ids;
    }

    /** Template number -> the check formulas of the template, for the reports of the model. */
    public static Map<String, List<DynamicObject>> getAllFormulaListGroupByTemplate(DynamicObjectCollection reportlist,
            Map<Long, String> tempMap, String modelNumber, Long cslscheme) {
        return getAllFormulaListGroupByTemplate(tempMap, modelNumber);
    }

    public static Map<String, List<DynamicObject>> getAllFormulaListGroupByTemplate(Map<Long, String> tempMap, String modelNumber) {
        Map<String, List<DynamicObject>> result = new LinkedHashMap<>();
        Long modelId = MemberReader.findModelIdByNum(modelNumber);
        for (DynamicObject f : BusinessDataServiceHelper.load(SETTING, "*", new QFilter[]{new QFilter("model", "=", modelId)})) {
            Set<Long> tmps = new HashSet<>();
            tmps.add(f.getLong("template.id"));
            if (f.containsProperty("multitemplate")) {
                f.getDynamicObjectCollection("multitemplate").forEach(t -> tmps.add(t.getLong("fbasedataid.id")));
            }
            tmps.forEach(t -> {
                if (tempMap.containsKey(t)) {
                    result.computeIfAbsent(tempMap.get(t), k -> new ArrayList<>()).add(f);
                }
            });
        }
        return result;
    }

    /** Entity -> id -> member, of the members the formulas' member ranges name. */
    public static Map<String, Map<Long, DynamicObject>> batchGetMemberDataForLoadDynaObj2Model(ICalContext ctx, List<DynamicObject> settings) {
        Map<String, Set<Long>> ids = new HashMap<>();
        for (DynamicObject s : settings) {
            if (!s.containsProperty("memberrange")) {
                continue;
            }
            for (DynamicObject row : s.getDynamicObjectCollection("memberrange")) {
                DynamicObject dim = row.getDynamicObject("dimension");
                String entity = "2".equals(row.getString("membboundtype")) ? "bcm_definedpropertyvalue"
                        : dim == null ? null : dim.getString("membermodel");
                if (entity != null) {
                    ids.computeIfAbsent(entity, k -> new HashSet<>()).add(row.getLong("memberid"));
                }
            }
        }
        Map<String, Map<Long, DynamicObject>> result = new HashMap<>();
        ids.forEach((entity, set) -> {
            Map<Long, DynamicObject> members = new HashMap<>();
            BusinessDataServiceHelper.loadFromCache(entity, "id,number,name", new QFilter[]{new QFilter("id", "in", set)})
                    .forEach((k, v) -> members.put(v.getLong("id"), v));
            result.put(entity, members);
        });
        return result;
    }

    /**
     * Sorts the formula settings: judge formulas (no right side) into judgeFormulas, the others as result
     * models whose sides are added to the calculation.
     */
    public static void addSpecialFormulaAndNormalFormula(CalculateService service, List<DynamicObject> settings,
            List<ChkResultModel> chkResultModels, List<DynamicObject> judgeFormulas, Map<String, Map<Long, DynamicObject>> memberMap) {
        for (DynamicObject s : settings) {
            String right = s.getString("rformulatemp");
            if (right == null || right.trim().isEmpty() || isJudgeFormula(s.getString("lformulatemp"))) {
                judgeFormulas.add(s);
                continue;
            }
            ChkFormulaModel ckm = new ChkFormulaModel();
            ckm.loadDynaObj2Model(s, memberMap);
            ChkResultModel model = new ChkResultModel(service.addCalculateExpress(changePercentToDec(s.getString("lformulatemp"))),
                    service.addCalculateExpress(changePercentToDec(right)), s.getString("lformulatemp"), right,
                    s.getInt("comparetype"), s.getLong("id"));
            // a compare formula runs for the process (and currency) it names, else for each process of the check
            String both = s.getString("lformulatemp") + right;
            model.setProcess(compareDimByPattern(both, both, ParamConstant.PATTERN_BP));
            model.setCurrency(compareDimByPattern(both, both, ParamConstant.PATTERN_C));
            Map<Long, List<String>> reportProcess = service.get_ctx().getProperty("report_process");
            if (reportProcess != null && service.get_ctx().getProcessList() != null) {
                reportProcess.putIfAbsent(s.getLong("id"), new ArrayList<>(service.get_ctx().getProcessList()));
            }
            model.setCkm(ckm);
            model.setTmpid(ckm.getTemplate());
            model.setAllowamount(ckm.getAllowamount());
            model.setCheckEffect(kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum.getCHKCheckEffectByIndex(ckm.getChkeffecttype()));
            chkResultModels.add(model);
        }
    }

    /** The left side of a result model, with the formula's parameters as calculated. */
    public static String getFulllformula(CalculateService service, ICalContext ctx, ChkResultModel model) {
        return model.getLeftstatus() == null ? model.getLeftformla() : service.trans2FormulaEexprss(model.getLeftstatus());
    }

    public static String getFullrformula(CalculateService service, ICalContext ctx, ChkResultModel model) {
        return model.getRightstatus() == null ? model.getRightformula() : service.trans2FormulaEexprss(model.getRightstatus());
    }

    /** Dimension short number -> the members a formula's mapping dimensions run over; null when one has none. */
    public static Map<String, List<String>> getMapDim(ChkFormulaModel ckm, ICalContext ctx) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (MemberRangeEntry entry : ckm.getMapdim()) {
            String dim = entry.getDimension().getShortNumber() != null ? entry.getDimension().getShortNumber() : entry.getDimension().getNumber();
            List<String> members = new ArrayList<>();
            entry.getAllMembProperties().forEach(m -> new kd.fi.bcm.business.permission.cache.MembRangeItem(
                    entry.getDimension().getMemberEntityNumber(), m.getId(), m.getNumber(), m.getScope(),
                    "2".equals(m.getMembboundtype()), ctx.getModelId()).matchItems(i -> members.add(i.number)));
            if (members.isEmpty()) {
                return null;
            }
            map.put(dim, members);
        }
        return map;
    }

    /** Dimensions a judge formula fixes itself are not expanded. */
    public static void removeFixDimInMap4JudgeFormula(List<String> vList, Map<String, List<String>> numbermap) {
        if (numbermap == null) {
            return;
        }
        numbermap.keySet().removeIf(dim -> vList.stream().anyMatch(v -> v.contains("\"" + dim + ".")));
    }

    /**
     * A V or X call expanded over the mapping dimensions' members, one call per combination: the call's
     * parameter "short.member" of a mapped dimension takes each member in turn, or one is added.
     */
    public static List<String> getRunnableFormula(ICalContext ctx, String call, Map<String, List<String>> numbermap, boolean isleaf,
            boolean isLink, long formulaId) {
        List<String> result = new ArrayList<>();
        result.add(call);
        if (numbermap == null) {
            return result;
        }
        for (Map.Entry<String, List<String>> e : numbermap.entrySet()) {
            List<String> next = new ArrayList<>();
            Pattern param = Pattern.compile("\"" + Pattern.quote(e.getKey()) + "\\.[^\"]*\"");
            for (String f : result) {
                for (String member : e.getValue()) {
                    String value = "\"" + e.getKey() + "." + member + "\"";
                    Matcher m = param.matcher(f);
                    if (m.find()) {
                        next.add(f.substring(0, m.start()) + value + f.substring(m.end()));
                    } else if (f.endsWith("()")) {
                        next.add(f.substring(0, f.length() - 1) + value + ")");
                    } else if (f.endsWith(")")) {
                        next.add(f.substring(0, f.length() - 1) + "," + value + ")");
                    } else {
                        next.add(f);
                    }
                }
            }
            result = next;
        }
        return result;
    }

    /** Whether expanding a call gave nothing to run. */
    public static boolean formulaError(ICalContext ctx, List<String> formulas) {
        return formulas == null || formulas.isEmpty();
    }

    /** The old check reports of the filters by result key. */
    public static Map<String, List<DynamicObject>> getOldResultMap(List<QFilter> filters) {
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>();
        for (DynamicObject r : BusinessDataServiceHelper.load(REPORT, "*", filters.toArray(new QFilter[0]))) {
            map.computeIfAbsent(r.getString("resultkey"), k -> new ArrayList<>()).add(r);
        }
        return map;
    }

    /** Whether the old reports were made by the same formulas (left "@@@" right, or left alone). */
    public static boolean isChkSettingSame(List<DynamicObject> oldReports, Set<String> formulas) {
        for (DynamicObject r : oldReports) {
            String key = r.getString("fulllformula") + "@@@" + r.getString("fullrformula");
            if (!formulas.contains(key) && !formulas.contains(r.getString("fulllformula"))) {
                return false;
            }
        }
        return true;
    }

    public static String getResultkey(long setId, String process, String currency) {
        return setId + "|" + process + "|" + currency;
    }

    /** The old report of the key made by the same formulas (kept in oldReportAfterCheck), or null. */
    public static DynamicObject getReport(ICalContext ctx, List<DynamicObject> oldReportAfterCheck, Map<String, List<DynamicObject>> oldresultmap,
            String resultkey, String fulllformula, String fullrformula, Map<String, Boolean> allChkResultModel) {
        List<DynamicObject> olds = oldresultmap.get(resultkey);
        if (olds == null || Boolean.FALSE.equals(allChkResultModel.get(resultkey))) {
            return null;
        }
        for (DynamicObject r : olds) {
            if (fulllformula.equals(r.getString("fulllformula")) && (fullrformula == null || fullrformula.equals(r.getString("fullrformula"))
                    || fullrformula.isEmpty())) {
                oldReportAfterCheck.add(r);
                return r;
            }
        }
        return null;
    }

    /** A new check report of the context's report. */
    public static DynamicObject initReportByCtx(ICalContext ctx) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject(REPORT);
        r.set("model", ctx.getProperty("modelId"));
        r.set("org", ctx.getProperty("orgId"));
        r.set("scenario", ctx.getProperty("scenarioId"));
        r.set("year", ctx.getProperty("yearId"));
        r.set("period", ctx.getProperty("periodId"));
        r.set("cslscheme", ctx.getProperty("cslSchemeId"));
        r.set("creator", RequestContext.get().getCurrUserId());
        r.set("createtime", TimeServiceHelper.now());
        r.set("note", "");
        return r;
    }

    /** Writes a compare formula's result on the report. */
    public static void fillRepProperty(CalculateService service, ChkResultModel model, String fulllformula, String fullrformula,
            DynamicObject report, String chformula) {
        model.setLeftresult(service);
        model.setRightresult(service);
        report.set("chkformula", model.getSetid());
        report.set("fulllformula", fulllformula);
        report.set("fullrformula", fullrformula);
        report.set("leftresult", model.getLeftresult() == null ? null : model.getLeftresult().toPlainString());
        report.set("rightresult", model.getRightresult() == null ? null : model.getRightresult().toPlainString());
        report.set("calcresultexpr", model.getBalance());
        report.set("chformula", chformula);
        report.set("modifytime", TimeServiceHelper.now());
    }

    /** Writes a judge formula's result on the report. */
    public static void fillRepProperty(String fulllformula, boolean result, ChkResultModel model, DynamicObject report) {
        report.set("chkformula", model.getSetid());
        report.set("fulllformula", fulllformula);
        report.set("fullrformula", "");
        report.set("leftresult", String.valueOf(result));
        report.set("calcresultexpr", ""); // a judge formula has no difference: empty, as the report list and note page read it
        report.set("modifytime", TimeServiceHelper.now());
    }

    /** Sets the report's process and currency (ids, read from the model's members). */
    public static void setProcess2Report(ICalContext ctx, DynamicObject report, String process, String currency) {
        Map<String, Long> bp = ctx.getBpNumber2Id();
        report.set("process", bp == null ? null : bp.get(process));
        IDNumberTreeNode cur = MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), currency);
        report.set("currency", cur == IDNumberTreeNode.NotFoundTreeNode ? null : cur.getId());
        report.set("resultkey", getResultkey(report.getLong("chkformula"), process, currency));
    }

    /** Records the result on the report and folds it into the overall result. */
    public static CheckResultenum fillCheckResult2Rep(CheckResultenum result, ChkResultModel model, DynamicObject report) {
        if (model.isPass()) {
            report.set("chkresulttype", String.valueOf(ChkResultTypeEnum.PASS.getIndex()));
            return result;
        }
        if (model.isForcePass()) {
            return result;
        }
        report.set("chkresulttype", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()));
        return CheckResultenum.FAIL;
    }

    /** The model's dimension display setting (bcm_chkdisplaysetting) and the dimensions it shows. */
    public static DynamicObject getDimSetting(QFilter filter, List<String> dimList) {
        DynamicObject setting = QueryServiceHelper.queryOne("bcm_chkdisplaysetting", "selectdims", new QFilter[]{filter});
        String dims = setting == null ? "account" : setting.getString("selectdims");
        if (dims != null) {
            for (String d : dims.split(";")) {
                if (!d.trim().isEmpty()) {
                    dimList.add(d.trim());
                }
            }
        }
        return setting;
    }

    // ------------------------------------------------------------------ status of reports

    /** "scheme|org|template|currency" -> (check result, status), of the check status of the organisations' reports. */
    public static Map<String, Pair<Integer, Integer>> getChkStatusMap(long modelId, Set<Long> orgIds, long yearId, long scenarioId,
            long periodId, Map<Long, DynamicObject> orgCurr, long schemeId) {
        Map<String, Pair<Integer, Integer>> map = new HashMap<>();
        for (DynamicObject s : QueryServiceHelper.query(STATUS, "org,tmp,currency,cslscheme,chkresult", new QFilter[]{
            new QFilter("model", "=", modelId), new QFilter("org", "in", orgIds), new QFilter("year", "=", yearId),
            new QFilter("scenario", "=", scenarioId), new QFilter("period", "=", periodId)})) {
            String key = s.getLong("cslscheme") + "|" + s.getLong("org") + "|" + s.getLong("tmp") + "|" + s.getLong("currency");
            int status = s.getInt("chkresult");
            int result = status == 2 ? CheckResultenum.FAIL.getIndex() : status == 3 ? CheckResultenum.NOFORMULA.getIndex()
                    : CheckResultenum.SUCCESS.getIndex();
            Pair<Integer, Integer> old = map.get(key);
            if (old == null || result > old.p1) {
                map.put(key, Pair.onePair(result, status));
            }
        }
        return map;
    }

    public static Pair<Integer, Integer> getStatus(String schemeId, String orgId, Long tmpId, String currencyId,
            Map<String, Pair<Integer, Integer>> statusMap, boolean isEc) {
        Pair<Integer, Integer> status = statusMap == null ? null : statusMap.get(schemeId + "|" + orgId + "|" + tmpId + "|" + currencyId);
        return status == null ? Pair.onePair(CheckResultenum.NOFORMULA.getIndex(), 3) : status;
    }

    // ------------------------------------------------------------------ formula text

    public static FormulaPoolManager getPoolMng(String formula) {
        FormulaPoolManager pool = new FormulaPoolManager();
        new ExpressParser().parse(formula, new EncoderService()).p2.forEach(pool::add);
        return pool;
    }

    public static boolean includeExcelFormula(FormulaPoolManager pool) {
        for (IFormula f : pool) {
            if (f.isExcelSupport()) {
                return true;
            }
        }
        return false;
    }

    /** The parameters of ROUND and ABS must be numbers or formulas. */
    public static void checkSpecialFuntionIsNumber(FormulaPoolManager pool, long modelId) {
        for (IFormula f : pool) {
            if (SPECIAL_FUNCTIONS.contains(f.getName().toUpperCase(java.util.Locale.ENGLISH))) {
                for (Object p : f.getParamList()) {
                    String text = String.valueOf(p).trim();
                    if (!text.isEmpty() && !isNumber(text) && !text.contains("(")) {
                        throw new KDBizException(String.format(ResManager.loadKDString("函数%s的参数必须为数字。", "ChkCheckServiceHelper_3", "fi-bcm-business", new Object[0]), f.getName()));
                    }
                }
            }
        }
    }

    public static List<String> getVList(String formula) {
        return calls(formula, V_PATTERN);
    }

    public static List<String> getXList(String formula) {
        return calls(formula, X_PATTERN);
    }

    private static List<String> calls(String formula, Pattern start) {
        List<String> list = new ArrayList<>();
        if (formula == null) {
            return list;
        }
        Matcher m = start.matcher(formula);
        while (m.find()) {
            if (m.start() > 0 && Character.isLetterOrDigit(formula.charAt(m.start() - 1))) {
                continue;
            }
            int depth = 0;
            boolean quoted = false;
            for (int i = m.end() - 1; i < formula.length(); i++) {
                char c = formula.charAt(i);
                if (c == '"') {
                    quoted = !quoted;
                } else if (!quoted && c == '(') {
                    depth++;
                } else if (!quoted && c == ')' && --depth == 0) {
                    list.add(formula.substring(m.start(), i + 1));
                    break;
                }
            }
        }
        return list;
    }

    /** The first of the needed dimensions (short numbers) the V call does not name, or null. */
    public static String checkFormula(String v, List<String> needDims) {
        for (String dim : needDims) {
            if (!v.contains("\"" + dim + ".")) {
                return dim;
            }
        }
        return null;
    }

    /** Whether the formula is a judge (IF/AND/OR/NOT) formula, with no compared right side. */
    public static boolean isJudgeFormula(String formula) {
        if (formula == null) {
            return false;
        }
        String upper = formula.trim().toUpperCase(java.util.Locale.ENGLISH);
        return JUDGE_FUNCTIONS.stream().anyMatch(f -> upper.startsWith(f + "("));
    }

    /** Whether the formula is a special (user-defined X) formula. */
    public static boolean isSpecialFormula(String formula) {
        return formula != null && formula.contains("X(\"");
    }

    /** Writes percentages as decimals: 5% -> 0.05. */
    public static String changePercentToDec(String formula) {
        if (formula == null) {
            return null;
        }
        Matcher m = PERCENT.matcher(formula);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, new BigDecimal(m.group(1)).movePointLeft(2).toPlainString());
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The member the expanded formula names by the pattern where the formula itself names none; else null. */
    public static String compareDimByPattern(String fullFormula, String formula, Pattern pattern) {
        Matcher inFull = pattern.matcher(fullFormula == null ? "" : fullFormula);
        if (!inFull.find()) {
            return null;
        }
        return inFull.group(1);
    }

    public static boolean isChinese(String text) {
        return text != null && CHINESE.matcher(text).find();
    }

    public static boolean isNumber(String text) {
        return text != null && NUMBER.matcher(text.trim()).matches();
    }

    /** Writes the formulas into the parsed expression in place of its letter variables (A, B, ...). */
    public static String fixFoemulaIntoLetter(List<String> formulas, String expression) {
        StringBuilder sb = new StringBuilder();
        int k = 0;
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            if (c >= 'A' && c <= 'Z' && (i + 1 >= expression.length() || !Character.isLetterOrDigit(expression.charAt(i + 1)))
                    && (i == 0 || !Character.isLetterOrDigit(expression.charAt(i - 1))) && k < formulas.size()) {
                sb.append(formulas.get(k++));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String getDimMembEntityNumByDimNum(String dimNumber) {
        return DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber);
    }

    /** Dimension id -> dimension short number, for the dimensions of the model. */
    public static Map<Long, String> getId2ShortNum(long modelId) {
        Map<Long, String> map = new HashMap<>();
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,shortnumber", new QFilter[]{new QFilter("model", "=", modelId)})) {
            map.put(dim.getLong("id"), dim.getString("shortnumber"));
        }
        return map;
    }

    /** The dimension members an expanded formula names ("short.member"), one per line. */
    public static String getShowDimByFullFormula(String fullFormula, long chkId, Map<Long, String> id2ShortNum, Object memCache) {
        Set<String> shown = new LinkedHashSet<>();
        if (fullFormula != null) {
            Matcher m = QUOTED_PARAM.matcher(fullFormula);
            while (m.find()) {
                shown.add(m.group(1) + "." + m.group(2));
            }
        }
        return String.join(";", shown);
    }

    /** Whether a formula's member ranges combine to too many dimension combinations to check. */
    public static boolean isCheckDimCombOver(ChkFormulaModel model) {
        long combinations = 1;
        for (MemberRangeEntry entry : model.getMapdim()) {
            combinations *= Math.max(1, entry.getAllMembProperties().size());
        }
        return combinations > 10000;
    }

    /** The member range of a formula as text: "dimension: member, member; ...". */
    public static String bulidChkScope(ChkFormulaModel model) {
        return scopeText(model.getMemberRangeEntries());
    }

    /** The dimension mappings of a formula as text. */
    public static String bulidChkSuitDim(ChkFormulaModel model) {
        return scopeText(model.getMapdim());
    }

    private static String scopeText(List<MemberRangeEntry> entries) {
        StringBuilder sb = new StringBuilder();
        for (MemberRangeEntry e : entries) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.getDimension().getNumber()).append(':');
            List<String> numbers = new ArrayList<>();
            e.getAllMembProperties().forEach(m -> numbers.add(m.getNumber()));
            sb.append(String.join(",", numbers));
        }
        return sb.toString();
    }
}
