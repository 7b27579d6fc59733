/*
 * Generates investment elimination records (bcm_rptadjust headers with bcm_rptadjustdata entries)
 * for one model, scenario, year, period and organisation unit by crossing the unit's investment
 * relations with approved elimination templates. generate() runs a fixed chain: it checks period
 * status, loads relations and templates (returning -1 when either is empty), loads organisation
 * currencies, the formula service and the holding company ids. It then builds one CalcLine per
 * template entry and relation pair in calcPool, rewrites the INV, ESP and V parameters of each
 * rule formula, runs the currency conversions collected in cvtMapScope and evaluates the formulas.
 * buildElimRecord groups the lines into headers and entries, adds balance lines, numbers and
 * filters them, and in one transaction deletes earlier audited records, saves the new ones,
 * rebuilds linkage and syncs balanced headers. The fields are filled along this chain and never
 * reset, so one instance serves one generate() call.
 */
package kd.fi.bcm.business.invest.elimination;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustCheckBalanceContext;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.elimination.model.CalcLine;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateModel;
import kd.fi.bcm.business.invest.elimination.model.RelaModel;
import kd.fi.bcm.business.invest.shareholder.ShareHoldingCalcService;
import kd.fi.bcm.business.invest.sheet.InvTemplateDistributionService;
import kd.fi.bcm.business.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 投资抵消规则 分录生成服务类
 */
public class InvElimGenerateService {

    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimGenerateService.class);
    /**
     * 上下文信息
     **/
    private GenerateContext ctx;
    /**
     * 模板模型
     */
    private List<InvElimTemplateModel> templates;
    /**
     * 持股关系模型
     */
    private List<RelaModel> relaModels;
    /**
     * 持股关系模型按类型分组
     */
    private HashMultimap<String, RelaModel> relaTypeAndModelMap;
    /**
     * 计算池
     */
    private LinkedHashMultimap<Long, CalcLine> calcPool;
    /**
     * 公式计算服务
     */
    private CalculateService calcService;
    /**是否监控合并数据状态*/
    private boolean isNeedMonitorDataStatus = true;
    /**
     * 分录的生成数量
     **/
    private int generatCount = 0;
    /**
     * 过滤的抵消规则KEY
     **/
    private Collection<Long> templateIds;
    /**
     * 错误信息
     **/
    private Set<String> errMsg = new HashSet<>();
    /**
     * 1-投资抵消；2-内部实体投资单独抵消；3-合并调整处理
     */
    private int elimTemplateType = 1;
    /**
     * 持股公司集合
     */
    private Set<String> invCompanyNumSet = new HashSet<>(16);
    /**
     * 投资关系的货币信息（组织）
     */
    private Map<String, Triple<String, String, String>> relaCurrMap = new HashMap<>(16);
    /**
     * 涉及需要转换的跨组织-期间
     */
    private Map<CvtSplitItem, HashMultimap<String, String>> cvtMapScope = new HashMap<>();
    /**
     * null-全部
     */
    private List<String> specifiedProcess = null;
    /**
     * 期间状态已开启的组织
     */
    private Set<String> adjustPerStaSet;
    /*内部投资抵消时，用于筛选需删除的旧分录的来源标识*/
    private Set<String> templateNum2RelaSet = new HashSet<>(2);

    /**
     * Filled in buildRelaModel with keys of the form parent number + "!" + entity number; an
     * indirect or cross relation whose investee key is in this set and which names no template is
     * skipped.
     */
    Set<String> noMerge;

    // 过程编码映射
    protected final static Map<String, String> processMap = new HashMap<>(16);

    static {
        // Process codes rewritten by InvElimVFormulaHandle in V formula parameters: a PROCESS
        // parameter with member EIRpt becomes IRpt, and ERAdj becomes RAdj. ERpt and CS both
        // become Rpt. Codes not in the map stay as written.
        processMap.put("EIRpt", "IRpt");
        processMap.put("ERAdj", "RAdj");
        processMap.put("ERpt", "Rpt");
        processMap.put("CS", "Rpt");
    }

    /**
     * 统计设置期间策略状态未开启的组织
     */
    private Set<String> periodStatusOrgSet = new HashSet<>();


    /**
     * Only stores the context and the monitoring flag; nothing is loaded here. The fluent setters
     * below must run before generate(), because its steps read templateIds, elimTemplateType,
     * specifiedProcess, the detail entity and the unit currency from this state.
     */
    public InvElimGenerateService(final long modelId, final long scenarioId, final long fyId, final long periodId, final long unitId, long cslId, boolean isNeedMonitorDataStatus) {
        ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId, cslId);
        templates = new ArrayList<>();
        relaModels = new ArrayList<>();
        this.isNeedMonitorDataStatus = isNeedMonitorDataStatus;
    }

    /**
     * A null or empty collection adds no id filter when templates are loaded in
     * buildElimTemplateModel.
     */
    public InvElimGenerateService addTemplateIdsFilter(final Collection<Long> templateIds) {
        this.templateIds = templateIds;
        return this;
    }

    /**
     * The unit currency is the default currency for INV parameters, for V formulas outside type 2,
     * for the calculation context and for the precision lookup in getCurrencyPrecision.
     */
    public InvElimGenerateService addUnitCurrency(final String number, final long id) {
        ctx.setCurrencyInfo(number, id);
        return this;
    }

    /**
     * Only for type 2: collects the extendfrom keys this run can produce, so deleteOldRecord
     * removes only old records carrying one of these keys or an empty key. A pair is left out when
     * the relation names no template and the template is marked only-linked.
     */
    private void addtemplateNum2Rela(InvElimTemplateModel templateModel, RelaModel relaModel) {
        if (this.elimTemplateType == 2) {
            //未指定规则且规则仅用于关联时不添加
            if (!relaModel.dispenseTmplIds.isEmpty() || !templateModel.isOnlyLinked()) {
                templateNum2RelaSet.add(packExtendFromKey(templateModel, relaModel));
            }
        }
    }

    /**
     * Type 1 is investment elimination, 2 internal entity investment single elimination, 3
     * consolidation adjustment handling. The type selects the processes, the relation and template
     * filters, the currency used in formulas and the scope of old records deleted. Type 2 also
     * needs setDetailEntity and setDetailEntityCurrency, whose p2 values are read.
     */
    public InvElimGenerateService sethandleElimTemplateType(int type) {
        this.elimTemplateType = type;
        return this;
    }

    /**
     * A non-null list replaces the type-based process list in getProcesses, which hands out a copy
     * each time so callers' retainAll does not alter it.
     */
    public InvElimGenerateService setSpecifiedProcess(List<String> process) {
        this.specifiedProcess = process;
        return this;
    }

    /**
     * For type 2, p2 becomes the shareholder number filter when relations are loaded.
     */
    public InvElimGenerateService setDetailEntity(Pair<Long, String> detailEntity) {
        ctx.setDetailEntity(detailEntity);
        return this;
    }

    /**
     * For type 2, p2 replaces the unit currency in the calculation context and in V formulas that
     * carry no currency parameter.
     */
    public InvElimGenerateService setDetailEntityCurrency(Pair<Long, String> detailEntityCurrency) {
        ctx.setDetailEntityCurrency(detailEntityCurrency);
        return this;
    }


    /**
     * 生成抵消数据, 并返回生成的条数和错误信息
     *
     * @return
     */
    public Pair<Integer, String> generate() {
        //初始化期间状态
        initAdjustPeriodStatus();
        // Returns a count of -1 with no message when no relation survives the filters; templates
        // are not loaded in that case.
        if (buildRelaModel()) {
            return Pair.onePair(-1, null);
        }
        // Likewise -1 when no approved template matches the model, scenario, process and
        // assignment filters.
        if (buildElimTemplateModel()) {
            return Pair.onePair(-1, null);
        }
        initHolder();
        // Must precede formula parsing, because handleCvtCurrency reads the currency triples held
        // in relaCurrMap.
        initInvRelaCurrency();
        initCalService();
        // Must also precede buildCalcExpression, since handleCvtCurrency resolves entity ids
        // through this number-to-id map before falling back to the member cache.
        ctx.setInvestCompanyMap(queryHoldingCompany());
        initPhaSubGrpCheckService();
        buildCalcExpression();
        buildElimRecord();
        dealErrorMsg();
        // The count is the number of headers kept for saving; collected messages are joined with
        // newlines, and null is returned when there are none.
        return Pair.onePair(generatCount, (errMsg == null || errMsg.isEmpty()) ? null : Joiner.on("\n").join(errMsg));
    }

    private void initPhaSubGrpCheckService() {
    }

    /**
     * 生成分录异常信息
     */
    private void dealErrorMsg() {
        if (errMsg == null) {
            errMsg = new HashSet<>();
        }
        // Organisations rejected by checkAdjustPeriodStatus during line building or entry
        // generation are reported in one extra message listing their numbers separated by commas.
        if (periodStatusOrgSet.size() > 0) {
            errMsg.add(String.format(ResManager.loadKDString(",其中组织%s期间未开启，相关分录无法生成", "InvElimGenerateService_1", "fi-bcm-business", new Object[0]), String.join(",", periodStatusOrgSet.toArray(new String[0]))));
        }
    }

    private void initCalService() {
        // The context currency is the detail entity currency for type 2 and the unit currency
        // otherwise; the unit id and number are passed as properties and InvElimVFormulaHandle is
        // registered as the formula handle.
        CalContext calContext = new CalContext(ctx.getModelNum(), null, ctx.getFyNum(), ctx.getPeriodNum(), ctx.getScenariodNum(), this.elimTemplateType == 2 ? ctx.getDetailEntityCurrency().p2 : getUnitCurrency());
        calContext.setProperty("orgUnitId", ctx.getOrgUnitId());
        calContext.setProperty("orgUnitNumber", ctx.getOrgUnitNumber());
        calContext.setFormulaHandle(new InvElimVFormulaHandle());
        calcService = new CalculateService(calContext);
    }

    private void initHolder() {
    }


    /**
     * 获取本位币数据
     */
    private String getUnitCurrency() {
        return ctx.getUnitCurrency();
    }


    private void buildCalcExpression() {
        // Order matters: lines must exist before parsing; parsing fills cvtMapScope, which
        // doConvertData consumes; conversion runs before doCalculate evaluates the formulas.
        buildCrossCalcModel();
        parseCalcExprssion();
        doConvertData();
        doCalculate();
    }

    private void initAdjustPeriodStatus() {
        //如果未开启，说明不需要进行校验
        if (ConfigServiceHelper.getBoolParam(ctx.getModelId(), "CM012")) {
            Set<String> orgNums = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree", ctx.getOrgUnitId(), ctx.getOrgUnitNumber(), 50, Long.toString(ctx.getModelId()), DetailTypeEnum.MEMBERPERM);
            // The organisation numbers returned as keys by batchCheckPeriodStatus for the
            // entrystatus field become the set of organisations allowed to produce entries.
            adjustPerStaSet = PeriodSettingHelper.batchCheckPeriodStatus(ctx.getModelId(), orgNums, ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), "entrystatus").keySet();
        }
    }

    /**
     * 根据组织的数据状态判断是否生成分录
     *
     * @param orgNum
     * @return
     */
    private boolean checkAdjustPeriodStatus(String orgNum) {
        // A null set means the check is off. Otherwise an organisation missing from the set is
        // recorded for the error message and rejected; for example with the set {A, B},
        // organisation C returns false and C is added to periodStatusOrgSet.
        if ((adjustPerStaSet != null) && (!adjustPerStaSet.contains(orgNum))) {
            periodStatusOrgSet.add(orgNum);
            return false;
        }
        return true;
    }

    private void doConvertData() {
        // Nothing to convert when no V formula asked for a currency different from its entity's
        // own currency.
        if (cvtMapScope.isEmpty()) {
            return;
        }
        Map<String, Pair<Long, String>> orgAndCurrRela = new HashMap<>(16);
        Set<String> orgNums = new HashSet<>(10);
        String split = String.valueOf((char) 33);
        // Items carrying a conversion path are split into organisation numbers so all their
        // currencies can be loaded in one query.
        cvtMapScope.keySet().forEach(e -> {
            if (StringUtils.isNotEmpty(e.cvt_org_path)) {
                String[] arrs = e.cvt_org_path.split(split);
                for (String org : arrs) {
                    orgNums.add(org);
                }
            }
        });
        // Loads id and currency of those organisations within the unit's consolidation scheme,
        // keyed by organisation number.
        if (!orgNums.isEmpty()) {
            QFBuilder qf = new QFBuilder();
            qf.add("model.id", "=", ctx.getModelId());
            qf.add("cslscheme.id", "=", getCslSchemeId());
            qf.add("number", "in", orgNums);
            BusinessDataServiceHelper
                    .loadFromCache("bcm_entitymembertree", "id,number,currency.id,currency.number", qf.toArray())
                    .values()
                    .forEach(e -> orgAndCurrRela.put(e.getString("number"), Pair.onePair(e.getLong("id"), e.getString("currency.number"))));
        }
        WatchLoggerUtil.debug(log, "---bcm---invest--doconvert---count:" + cvtMapScope.size());
        cvtMapScope.entrySet().forEach(e -> {
            WatchLoggerUtil.debug(log, "---bcm---invest--doconvert---detail:" + e);
            Pair<Long, String> cvtCurrency;
            // With a path, the target currency is that of the first organisation on the path;
            // without one, the item's own target currency number is resolved to its member id.
            if (StringUtils.isNotEmpty(e.getKey().cvt_org_path)) {
                String[] arr = e.getKey().cvt_org_path.split(split);
                cvtCurrency = orgAndCurrRela.get(arr[0]);
            } else {
                cvtCurrency = Pair.onePair(MemberReader.findCurrencyMemberByNum(ctx.getModelNum(), e.getKey().cvtCurrency).getId(), e.getKey().cvtCurrency);
            }
            // 按折算项执行折算
            ConvertServiceHelper.convert4InvElim(Pair.onePair(ctx.getModelId(), ctx.getModelNum()),
                    Pair.onePair(e.getKey().entityId, e.getKey().entity),
                    Pair.onePair(MemberReader.findFyMemberByNum(ctx.getModelNum(), e.getKey().fy).getId(), e.getKey().fy),
                    Pair.onePair(MemberReader.findPeriodMemberByNum(ctx.getModelNum(), e.getKey().period).getId(), e.getKey().period),
                    Pair.onePair(MemberReader.findScenaMemberByNum(ctx.getModelNum(), e.getKey().scenario).getId(), e.getKey().scenario),
                    Pair.onePair(MemberReader.findCurrencyMemberByNum(ctx.getModelNum(), e.getKey().srcCurrency).getId(), e.getKey().srcCurrency), cvtCurrency, isNeedMonitorDataStatus);
        });
    }


    /**
     * 构建分录
     */
    private void buildElimRecord() {
        // Every holder and investee number is passed to initMyOrICCompany before any entry is
        // generated.
        Set<String> companyNums = new HashSet<>();
        relaModels.forEach(r -> {
            companyNums.add(r.holdCompanyNum);
            companyNums.add(r.invCompanyNum);
        });
        ctx.initMyOrICCompany(companyNums);
        Map<Long, InvElimTemplateModel> templateMap = new HashMap<>(templates.size());
        templates.forEach(t -> templateMap.put(t.getTemplateId(), t));
        List<DynamicObject> elims = new ArrayList<>();
        List<DynamicObject> elimEntries = new ArrayList<>();
        // Headers whose debit and credit totals do not balance; they are still saved but kept out
        // of the sync to consolidation data.
        List<Long> notBalanceElimIds = new ArrayList<>();
        Set<String> relaSet = new HashSet<>();
        //单据ID
        Set<Long> noCreate = new HashSet<>();
        // In debug mode templates whose values are all zero are still processed and zero-valued
        // lines still produce entries.
        boolean isDebugModel = DebugServiceHelper.isDebugInvElim();
        for (InvElimTemplateModel template : templates) {
            List<DynamicObject> groupElimEntries = new ArrayList<>();
            // Lines arrive in insertion order from buildCrossCalcModel: all entries of the
            // template for one relation, then the next relation, so a new holder|investee pair
            // marks a new group.
            Collection<CalcLine> entries = calcPool.get(template.getTemplateId());
            if (entries.isEmpty()) {
                // 当前所筛选的关联关系都不适用于该规则
                continue;
            }
            // 获取该模板不为空的取数值结果组
            boolean hasVal = entries.stream().anyMatch(l -> (l.value != null && l.value.compareTo(BigDecimal.ZERO) != 0));
            if (!isDebugModel && !hasVal) {
                //取数都为0
                continue;
            }
            // balanceLine is the line that absorbs the debit/credit difference; when a template
            // has both a debit and a credit balance line the choice follows the running difference
            // below.
            CalcLine balanceLine = null, debitBalanceLine = null, creditBalanceLine = null;
            BigDecimal debitSum = BCMConstant.Zero;
            BigDecimal creditSum = BCMConstant.Zero;
            DynamicObject elim = null;
            // Ordinary templates get one header for all their relations, created here; investment
            // adjustment templates get a header per relation pair, created inside the loop.
            if (!template.isUsedInvAdjElimTmpl()) { // 非投资调整抵消规则
                elim = InvElimRecorderGenHelper.genInvElimHeadDyna(template, null, ctx);
                elims.add(elim);
            }

            // groupNum numbers the relation groups inside one header, and seq numbers entries
            // inside a group.
            int groupNum = 1, seq = 1;
            boolean isValidated = false;
            relaSet.clear();
            for (CalcLine line : entries) {
                // relaSet.add returns true only the first time a holder|investee pair is seen in
                // this template, which closes the previous group and opens a new one.
                if (relaSet.add(line.relaModel.holdCompanyNum + "|" + line.relaModel.invCompanyNum)) {
                    // 换组,结转平衡行
                    seq = handleBalanceLine(balanceLine, debitSum, creditSum, notBalanceElimIds, elim, groupElimEntries, template, seq, groupNum, template.isUsedInvAdjElimTmpl());
                    if (template.isUsedInvAdjElimTmpl()) {  //投资调整抵消规则：一对关联关系需要生成一个单据
                        elim = InvElimRecorderGenHelper.genInvElimHeadDyna(template, null, ctx);
                        elims.add(elim);
                        // 投资调整过程：分录头组织取持股公司
                        if (InvProcessEnum.getAllADJNumber().contains(template.getProcess())) {
                            // For adjustment processes the header's entity and belonging
                            // organisation are set to the holder's id from the holding company
                            // map.
                            elim.set("entity", ctx.getInvestCompanyMap().get(line.relaModel.holdCompanyNum));
                            elim.set("belongorg", ctx.getInvestCompanyMap().get(line.relaModel.holdCompanyNum));
                        }
                        groupNum = 1;
                    } else {             //一对多：一个单据下包含了多个关联方
                        // The group number advances only after a group that produced a non-zero
                        // line, so relations without values leave no gaps; the finished group is
                        // sorted and renumbered before it moves to elimEntries.
                        if (isValidated) {  //只有有效分录才需要分组
                            groupNum++;
                            if (!CollectionUtils.isEmpty(groupElimEntries)) {
                                dealGroupElimEntriesOrder(groupElimEntries);
                                elimEntries.addAll(groupElimEntries);
                                groupElimEntries.clear();
                            }
                        }
                    }
                    // Each group starts its sequence and sums from zero, so balancing is done per
                    // relation pair.
                    seq = 1;
                    isValidated = false;
                    debitSum = BCMConstant.Zero;
                    creditSum = BCMConstant.Zero;
                }
                if (elim != null) {
                    // extendfrom is overwritten for every line, so an ordinary header ends with
                    // the key of the last relation it saw.
                    elim.set("extendfrom", packExtendFromKey(template, line.relaModel));
                    // Relation-process templates skip the period check here; buildCrossCalcModel
                    // already tested the unit itself for them.
                    boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(elim.getString("process"));
                    if (line.value != null && (line.value.compareTo(BigDecimal.ZERO) != 0 || isDebugModel)) {
                        isValidated = true;
                        //非关联过程需校验组织的期间状态
                        if (!hasMerge && !checkAdjustPeriodStatus(
                                line.getEntry().isFillInvestCompany() ? line.getRelaModel().getHoldCompanyNum() : line.getRelaModel().getInvCompanyNum())) {
                            noCreate.add(elim.getLong("id"));
                            continue;
                        }
                        // seq increases for every entry attempted, and the group number is stored
                        // as text.
                        DynamicObject entry = InvElimRecorderGenHelper.genInvElimEntryDyna(ctx, line, template, elim.getLong("id"), seq++, String.valueOf(groupNum));
                        if (entry != null && entry.get("entity") != null) {
                            // The entry's merge node is the header's entity; debit lines (dc 0)
                            // and credit lines add their values to separate sums used for
                            // balancing.
                            entry.set("merge", elim.get("entity"));
                            groupElimEntries.add(entry);
                            if (line.entry.getDc() == 0) {
                                debitSum = debitSum.add(line.value);
                            } else {
                                creditSum = creditSum.add(line.value);
                            }
                        }
                    }
                }
                // A balance line is remembered even though its value is not calculated, since
                // handleBalanceLine computes it from the sums.
                if (line.entry.isBalanceLine()) {
                    balanceLine = line;
                    if (line.entry.getDc() == 0) {
                        debitBalanceLine = line;
                    } else {
                        creditBalanceLine = line;
                    }
                }
                if (debitBalanceLine != null && creditBalanceLine != null) { // 存在借方平衡，并且同时存在贷方平衡
                    // 按借贷差额选择平衡行
                    BigDecimal diff = creditSum.subtract(debitSum);
                    if (diff.compareTo(BigDecimal.ZERO) > 0) {
                        balanceLine = debitBalanceLine;
                    } else {
                        balanceLine = creditBalanceLine;
                    }
                }
            }
            // Closes the last group with isElimEnd true, so an unbalanced header without any
            // balance line is always flagged here.
            seq = handleBalanceLine(balanceLine, debitSum, creditSum, notBalanceElimIds, elim, groupElimEntries, template, seq, groupNum, true);
            // 删除无效的分录头
            deleteInvalidateElimRecord(template, elims, isValidated);
            if (!CollectionUtils.isEmpty(groupElimEntries)) {
                dealGroupElimEntriesOrder(groupElimEntries);//进行分录排序
                elimEntries.addAll(groupElimEntries);
            }
        }
        // 删除非调试模式，借贷方金额为0的分录
        if (!isDebugModel) {
            // Entries whose debit and credit both compare equal to zero are dropped outside debug
            // mode; compareTo ignores scale, so 0.00 counts as zero.
            elimEntries.removeIf(e -> BigDecimal.ZERO.compareTo(e.getBigDecimal("debit")) == 0 && BigDecimal.ZERO.compareTo(e.getBigDecimal("credit")) == 0);
        }

        // Padding width for dseq: for example 125 entries give width 3, so dseq 7 becomes "007".
        int size = String.valueOf(elimEntries.size()).length();
        Set<Long> hasEntryHeaderIds = new HashSet<>(16);
        for (DynamicObject elimEntry : elimEntries) {
            hasEntryHeaderIds.add(elimEntry.getLong("adjust"));
            elimEntry.set("dseq", formatSeq(size, elimEntry.getInt("dseq")));
        }
        //需要删除没有分录的分录头
        hasEntryHeaderIds.removeAll(noCreate);
        elims.removeIf(e -> !hasEntryHeaderIds.contains(e.getLong("id")));
        //删除期间未开启组织所在单据的分录
        elimEntries.removeIf(elimEntry -> noCreate.contains(elimEntry.getLong("adjust")));

        // Numbers come from the code rule service in one batch, one per remaining header, assigned
        // in list order.
        if (elims.size() > 0) {
            //设置编号
            List<String> numbers = genBizRuleCode(elims.size());
            for (int i = 0; i < elims.size(); i++) {
                elims.get(i).set("number", numbers.get(i));
            }
        }
        //返回生成数量
        generatCount = elims.size();
        // Deleting, saving, linkage and sync run in one required transaction; any exception marks
        // it for rollback and is rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                // Runs even when nothing new was generated, so a rerun in which all values are
                // zero still clears the earlier records.
                deleteOldRecord();
                if (elims.size() > 0 && elimEntries.size() > 0) {
                    // The context groups entries by header id; each header is checked on its own
                    // with its balance type, pre-conversion currency and multi-currency flag,
                    // after its entries are renumbered.
                    AdjustCheckBalanceContext adjustCheckBalanceContext = new AdjustCheckBalanceContext(ctx.getModelId(), elims, elimEntries);
                    long cvtBeforecurrency = 0;
                    boolean isMutifiCurr = false;
                    // 每个表头分开判断平衡性
                    for (DynamicObject elim : elims) {
                        cvtBeforecurrency = elim.getLong("cvtbeforecurrency.id");
                        isMutifiCurr = "1".equals(elim.getString("multiplecurrency"));
                        //重置分录序号
                        AdjustConvertUtil.resetSeq((List) adjustCheckBalanceContext.getAdjustDataDys().get(elim.getLong("id")));
                        boolean isBalance = AdjustOperationHelper.checkAdjustDataBalance(ctx.getModelId(), elim.getString("balancetype"), (Table) adjustCheckBalanceContext.getAdjustDatas().get(elim.getLong("id")), cvtBeforecurrency, isMutifiCurr);
                        // An unbalanced header falls back to temporary-save status with submitter
                        // and submit time cleared, and is excluded from the sync.
                        if (!isBalance) {
                            notBalanceElimIds.add(elim.getLong("id"));
                            elim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
                            elim.set("submitter", null);
                            elim.set("submittime", null);
                        }
                    }
                }
                if (elimEntries.size() > 0) {
                    // Entries are saved before their headers, both inside the same transaction.
                    SaveServiceHelper.save(elimEntries.toArray(new DynamicObject[0]));
                }
                if (elims.size() > 0) {
                    BusinessDataWriter.save(elims.get(0).getDataEntityType(), elims.toArray());
                    // Ids of all saved headers drive the linkage rebuild; the unbalanced ones are
                    // then removed before syncing.
                    List<Long> auditElimIds = Lists.transform(elims, elimObj -> elimObj.getLong("id"));
                    //生成联动关系
                    new LinkageMappingService(ctx.getModelId(), ctx.getFyId(), ctx.getScenarioId(), ctx.getPeriodId(), auditElimIds, EntrySourceEnum.INVLINKAGECREATE).rebuildLinkage();
                    //不平衡的分录不同步到合并数据
                    auditElimIds.removeAll(notBalanceElimIds);

                    // Only balanced headers are synced, with the sync flag true and the monitoring
                    // flag given to the constructor.
                    if (!auditElimIds.isEmpty()) {
                        //同步方案
                        AdjustmentServiceHelper.sycToMDD(new OperationResult(), auditElimIds, true, AdjustTypeEnum.ELIM, isNeedMonitorDataStatus);
                    }
                }
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }


    /**
     * 生成分录来源标识：规则编码(持股公司->被投资公司)
     */
    private String packExtendFromKey(InvElimTemplateModel template, RelaModel relaModel) {
        // 关联过程不记录来源标识
        if (OrgRelaProcessMembPool.isRelaProcess(template.getProcess())) {
            // Relation-process templates give an empty key, which deleteOldRecord matches by its
            // empty-extendfrom rule. Otherwise, template T01 with holder A and investee B gives
            // "T01(A->B)".
            return "";
        }
        return template.getNumber().concat("(").concat(relaModel.holdCompanyNum).concat("->").concat(relaModel.invCompanyNum).concat(")");
    }

    /**
     * 组内分录按序号排序后重新编号
     *
     * @param tempElimEntries
     */
    private void dealGroupElimEntriesOrder(List<DynamicObject> tempElimEntries) {
        //1.按照序列号进行排序
        tempElimEntries.sort((e1, e2) -> e1.getInt("dseq") - e2.getInt("dseq"));
        //2.重新对dseq进行赋值;
        for (int i = 0; i < tempElimEntries.size(); i++) {
            // After sorting by dseq, entries are renumbered from 1 so a group's normal and balance
            // lines form one gapless sequence; for example dseq 1, 3, 2 become positions 1, 2, 3.
            DynamicObject elimEntry = tempElimEntries.get(i);
            elimEntry.set("dseq", i + 1);
        }

    }

    private static String formatSeq(int size, int seq) {
        // Left-pads with zeros to the given width, e.g. width 3 and seq 12 give "012"; callers
        // pass the digit count of a list size, which is at least 1.
        return String.format("%0" + size + "d", seq);
    }


    /**
     * 删除无效的分录头
     *
     * @param template
     * @param elims
     * @param isValidated
     */
    private void deleteInvalidateElimRecord(InvElimTemplateModel template, List<DynamicObject> elims, boolean isValidated) {
        // Only for adjustment templates: the header created for the last relation pair is removed
        // when that pair produced no non-zero line. Headers of earlier empty pairs stay in the
        // list but are dropped later because no entry references them.
        if (template.isUsedInvAdjElimTmpl() && elims.size() > 0 && !isValidated) {
            elims.remove(elims.size() - 1);
        }
    }

    /**
     * 处理平衡行
     * case 1: 存在平衡行取平衡行
     * case 2: 不存在平衡行,检测借贷方是否平衡
     */
    private int handleBalanceLine(CalcLine balanceLine, BigDecimal debitSum, BigDecimal creditSum, List<Long> notBalanceElimIds, DynamicObject elim, List<DynamicObject> elimEntries, InvElimTemplateModel template,
                                  int seq, int groupNum, boolean isElimEnd) {
        // Without a balance line, a mismatch at the end of a header sets it to saved status and
        // records it as unbalanced; for example debit 100 against credit 90 flags it.
        if (balanceLine == null && isElimEnd && debitSum.compareTo(creditSum) != 0) {
            notBalanceElimIds.add(elim.getLong("id"));
            elim.set("status", RptAdjustStatusEnum.SAVE.status());
        }
        if (balanceLine != null) {
            // The balance line takes the amount that evens its own side: a debit line gets credit
            // minus debit, a credit line debit minus credit. A zero result produces no entry, and
            // the returned seq reflects any entry attempted.
            balanceLine.value = balanceLine.entry.getDc() == 0 ? creditSum.subtract(debitSum) : debitSum.subtract(creditSum);
            if (balanceLine.value.compareTo(BigDecimal.ZERO) != 0) {
                DynamicObject bl = InvElimRecorderGenHelper.genInvElimEntryDyna(ctx, balanceLine, template, elim.getLong("id"), seq++, String.valueOf(groupNum));
                if (bl != null) {
                    elimEntries.add(bl);
                }
            }
        }
        return seq;
    }


    /**
     * 获取指定的单位过程信息
     *
     * @return
     */
    private List<String> getProcesses() {
        // Returns a fresh list each call so callers can retainAll or removeAll freely. Type 1
        // takes every process except the adjustment ones, type 2 the two codes shown, and any
        // other type a fixed list.
        if (specifiedProcess != null) {
            return new ArrayList<>(specifiedProcess);
        }
        List<String> process;
        if (elimTemplateType == 1) {
            process = InvProcessEnum.getAllNumber();
            process.removeAll(InvProcessEnum.getAllADJNumber());
        } else if (elimTemplateType == 2) {
            process = Lists.newArrayList("RAdj", "ERAdj");
        } else {
            process = Lists.newArrayList("IRpt", "ADJ", "EJE", "EOE",
                    "EOther");
        }
        return process;
    }


    /**
     * 删除上次生成的抵消记录
     */
    private void deleteOldRecord() {
        // 已审核，来源于BCM,符合规则的map
        QFilter auditQf = new QFilter("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status());

        // Only audited records with entry source 5 are considered. The process filter also narrows
        // by organisation: type 3 by the holder numbers in invCompanyNumSet and the unit, type 2
        // by the holder numbers only, type 1 by the unit only.
        auditQf.and("entrysource", "=", "5");
        if (this.elimTemplateType == 3) {// 合并调整处理
            auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), invCompanyNumSet, Sets.newHashSet(ctx.getOrgUnitNumber())));
        } else if (this.elimTemplateType == 2) {// 内部实体投资单独抵消
            auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), invCompanyNumSet, null));
        } else if (this.elimTemplateType == 1) {// 投资抵消
            auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), null, Sets.newHashSet(ctx.getOrgUnitNumber())));
        }
        // 通过来源规则拉取抵消数据
        Map<Long, Set<Object>> adjustMap = AdjustmentServiceHelper.collectAdjust(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), null, auditQf);
        // The id sets returned per key are merged into one set, so an id found twice is handled
        // once.
        Set<Object> adjustIdSet = new HashSet<>();
        adjustMap.values().forEach(adjustIdSet::addAll);

        List<Long> allAdjustids = new ArrayList<>();
        // An empty key set, which is always the case outside type 2, deletes every matched record.
        // For type 2 only records with an empty extendfrom or one built by this run's
        // template-relation pairs are taken, plus their linkage source record when that id is
        // non-zero.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryInvDeleteAdj", "bcm_rptadjust", "id,extendfrom,linkagelinksource", new QFilter("id", "in", adjustIdSet).toArray(), null)) {
            ds.forEachRemaining(row -> {
                if (templateNum2RelaSet.isEmpty() || StringUtils.isEmpty(row.getString("extendfrom")) || templateNum2RelaSet.contains(row.getString("extendfrom"))) {
                    allAdjustids.add(row.getLong("id"));//添加调整的记录
                    if (row.getLong("linkagelinksource") != 0)
                        allAdjustids.add(row.getLong("linkagelinksource"));//将联动记录添加进去
                }
            });
        }
        // The sync with flag false runs before the physical delete, for the records and their
        // linkage sources alike.
        if (!allAdjustids.isEmpty()) {
            //同步方案
            AdjustmentServiceHelper.sycToMDD(new OperationResult(), allAdjustids, false, AdjustTypeEnum.ELIM, isNeedMonitorDataStatus);
        }
        if (!allAdjustids.isEmpty()) {
            // Entry rows are deleted by header id before the headers themselves.
            BusinessDataWriter.delete("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust.id", "in", allAdjustids)});
            BusinessDataWriter.delete("bcm_rptadjust", new QFilter[]{new QFilter("id", "in", allAdjustids)});
        }
    }

    /**
     * 手动生成调整编号
     *
     * @return
     */
    private List<String> genBizRuleCode(int size) {
        // A new bcm_rptadjust object with the current time as createtime is passed as the rule
        // context, and size numbers are fetched in one batch.
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        dy.set("createtime", TimeServiceHelper.now());
        String[] number = service.getBatchNumber("bcm_rptadjust", dy, null, size);
        return Lists.newArrayList(number);
    }


    private Map<String, Long> queryHoldingCompany() {
        // Numbers of every holder and investee; an organisation enters the map only if its number
        // is among these and its path passes checkOrgAccessFromPath.
        List<String> numbers = relaModels.stream().map(r -> r.holdCompanyNum).collect(Collectors.toList());
        List<String> invNumbers = relaModels.stream().map(r -> r.invCompanyNum).collect(Collectors.toList());
        Set<Long> selectOrgIds = relaModels.stream().map(r -> r.invCompanyId).collect(Collectors.toSet());
        Set<String> mergeNumbers = new HashSet<>();
        mergeNumbers.addAll(numbers);
        mergeNumbers.addAll(invNumbers);

        // All entity members of the model in the unit's consolidation scheme, then narrowed to the
        // versions valid for this year and period; their ids form the effective set.
        List<DynamicObject> coll = new ArrayList<>(BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "longnumber,id,number,parent.number",
                new QFilter[]{new QFilter("model", "=", ctx.getModelId()), new QFilter("cslscheme.id", "=", getCslSchemeId())}).values());
        EntityVersioningUtil.filterVersionOrgTree(coll, ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());//实体多版本处理
        Set<Long> effectiveOrgIdSet = coll.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
        // Cancelled merges keyed by entity number; each pair's p2 is compared with the parent
        // number in checkOrgAccessFromPath.
        Map<String, Collection<Pair<String, String>>> noMergeMap = MergeControlHelper.getCancelMergeDataByModel(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId()).asMap();

        Map<String, Long> map = new HashMap<>(coll.size());
        for (DynamicObject dyna : coll) {
            // When several members share a number and pass, the id of the last one loaded is kept.
            if (mergeNumbers.contains(dyna.getString("number")) && (!selectOrgIds.contains(map.get(dyna.getString("number"))) && checkOrgAccessFromPath(ctx.getModelNum(), effectiveOrgIdSet, noMergeMap, dyna.getLong("id")))) {
                map.put(dyna.getString("number"), dyna.getLong("id"));
            }
        }
        return map;
    }


    /**
     * Walks from the member up through its parents and stops at the node whose parent is the root
     * "Entity". It returns false as soon as a node lies outside the effective set, or the no-merge
     * data lists that node under its current parent. For example on the path Entity, G, S, A
     * starting at A, nodes A and S are tested and the walk stops at G, because G's parent is
     * Entity.
     */
    public static boolean checkOrgAccessFromPath(String modelNum, Set<Long> effectiveOrgIdSet, Map<String, Collection<Pair<String, String>>> noMergeMap, long id) {
        boolean isEffective = true;
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNum, id);
        do {
            IDNumberTreeNode parentNode = orgNode.getParent();
            if (!effectiveOrgIdSet.contains(orgNode.getId())) {
                isEffective = false;
            } else {
                Collection<Pair<String, String>> tempCol = noMergeMap.get(orgNode.getNumber());
                if (tempCol != null && tempCol.stream().anyMatch(p -> p.p2.equals(parentNode.getNumber()))) {
                    isEffective = false;
                }
            }
            orgNode = parentNode;
        } while (isEffective && !"Entity".equals(orgNode.getParent().getNumber()));
        return isEffective;
    }


    /**
     * 执行公式的计算
     */
    private void doCalculate() {
        // batchCalculate runs first; each line's value is then read through evalExpress on its own
        // status.
        calcService.batchCalculate();
        Long modelId = ctx.getModelId();
        /**科目精度**/
        Map<String, Integer> accountScale = CurrencyScaleHandler.getAccountScale(modelId);
        /**默认精度**/
        int precision = getCurrencyPrecision();

        for (CalcLine line : calcPool.values()) {
            try {
                // 平衡科目不用计算
                if (line.entry.isBalanceLine()) {
                    continue;
                }
                // When handleCvtCurrency found no currency for the common parent, the line is
                // forced to zero and its debug text says so.
                if (line.notFoundCurr) {
                    line.value = BigDecimal.ZERO;
                    line.debugFormula = String.format(ResManager.loadKDString("%1$s=%2$s,未找到维度币种", "InvElimGenerateService_4", "fi-bcm-business", new Object[0]), calcService.trans2FormulaEexprss(line.status),
                            BigDecimal.ZERO);
                    continue;
                }
                String accountNumber = line.getEntry().getAcct();
                // An account-specific scale overrides the default; e.g. default 2 with account
                // scale 4 rounds 1.23456 to 1.2346 using HALF_UP.
                int linePrecision = precision;
                if (accountScale.get(accountNumber) != null) {
                    linePrecision = accountScale.get(accountNumber);
                }
                // Lines without a status, from an empty expression, keep a null value, which
                // buildElimRecord treats as no value.
                if (ObjectUtils.isEmpty(line.status)) {
                    continue;
                }
                // 公式异常状态处理
                if (line.status.hasException()) {
                    line.value = BigDecimal.ZERO;
                } else {
                    Object value = calcService.evalExpress(line.status);
                    // 执行过程异常检测
                    if (value instanceof Exception) {
                        // An exception returned as a value is rethrown as KDBizException, caught
                        // below and turned into an error message, leaving the line's value as it
                        // was.
                        throw new KDBizException(((Exception) value).getMessage());
                    } else {
                        // Non-decimal results are converted through their text, with blank text
                        // counting as 0.
                        line.value = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(StringUtils.isBlank(String.valueOf(value)) ? "0" : String.valueOf(value));
                        line.value = line.value.setScale(linePrecision, RoundingMode.HALF_UP);
                    }
                }
                // The debug text pairs the formula with either its evaluated expression or the
                // stored exception text.
                line.debugFormula = calcService.trans2FormulaEexprss(line.status) + "=" + (line.status.hasException() ? AdjustmentServiceHelper.toString_Adj(line.status.getException()) : calcService
                        .trans2EvalExpress(line.status));
            } catch (KDBizException e) {
                // The cause text is cut to its first 400 characters in the message.
                String temp = ThrowableHelper.toString(e);
                temp = temp == null ? "" : temp;
                errMsg.add(String.format(ResManager.loadKDString("计算数据[%1$s]失败,param[投资公司:%2$s,被投资公司:%3$s,持股类型:%4$s],cause:%5$s", "InvElimGenerateService_3", "fi-bcm-business", new Object[0]),
                        line.ruleExpr, line.relaModel.holdCompanyNum, line.relaModel.invCompanyNum, line.relaType.getDesc(), temp.substring(0, Math.min(temp.length(), 400))));
                log.error(String.format(ResManager.loadKDString("计算数据[%1$s]失败！", "InvElimGenerateService_5", "fi-bcm-business", new Object[0]), line.ruleExpr), e);
            }
        }
    }

    /**
     * 获取币种精度
     */
    private int getCurrencyPrecision() {
        // Reads the scale configured on the scenario member for the unit currency; falls back to 2
        // when no row or no scale is found.
        String selectFields = "scaleentry.scale as scale";
        QFilter modelFilter = new QFilter("model.id", "=", ctx.getModelId());
        QFilter scenarioFilter = new QFilter("id", "=", ctx.getScenarioId());
        QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", getUnitCurrency());
        QFilter[] filters = {modelFilter, scenarioFilter, currencyFilter};
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
        if (dimObj != null && dimObj.get("scale") != null) {
            return dimObj.getInt("scale");
        }
        return 2;
    }


    /**
     * 公式解析
     */
    private void parseCalcExprssion() {
        // expr is kept outside the loop so the error log can print the last expression that was
        // parsed.
        Expression expr = null;
        for (CalcLine line : calcPool.values()) {
            if (line.entry.isBalanceLine()) {
                continue;
            }
            try {
                expr = ExcelFormulaPaserHelper.parse(line.ruleExpr);
                if (ObjectUtils.isEmpty(expr)) { // 不考虑表达式为空的情况
                    continue;
                }
                // walkExpress fills the function parameters in place, so the rewritten tree's text
                // is what gets registered.
                walkExpress(expr, line);
                // 如果是期初，按期间展开公式
                if (line.entry.isSection() && !PeriodUtils.isFirstPeriod(ctx.getPeriodNum())) {
                    line.lastPeriod4V = ctx.getPeriodNum();
                    StringBuilder sectionFormulas = new StringBuilder(expr.toString());
                    Optional<String> p;
                    while (!PeriodUtils.isFirstPeriod(ctx.getModelNum(), line.lastPeriod4V) && (p = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), line.lastPeriod4V, false)).isPresent()) {
                        line.lastPeriod4V = p.get();
                        line.laspPeriod4Esp = p.get();
                        // Parsed again on every step because walkExpress mutates the parameter
                        // lists; reusing one tree would keep the earlier period.
                        expr = ExcelFormulaPaserHelper.parse(line.ruleExpr);
                        walkExpress(expr, line);
                        sectionFormulas.append("+(").append(expr.toString()).append(')');
                    }
                    Optional<String> p1 = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), ctx.getPeriodNum(), false);
                    String tmpPeriod = ctx.getPeriodNum();
                    if (p1.isPresent() && !PeriodUtils.isFirstPeriod(ctx.getModelNum(), ctx.getPeriodNum())) {
                        do {
                            line.lastPeriod4V = p1.get();
                            line.laspPeriod4Esp = tmpPeriod;
                            expr = ExcelFormulaPaserHelper.parse(line.ruleExpr);
                            walkExpress(expr, line);
                            tmpPeriod = p1.get();
                            sectionFormulas.append("-(").append(expr.toString()).append(')');
                        } while ((p1 = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), line.lastPeriod4V, false)).isPresent() && !PeriodUtils.isFirstPeriod(ctx.getModelNum(), tmpPeriod));

                    }
                    // The combined text is registered as one expression, so the line's value is
                    // the whole sum.
                    line.status = calcService.addCalculateExpress(sectionFormulas.toString());
                } else { // 非期初
                    line.status = calcService.addCalculateExpress(expr.toString());
                }
            } catch (Exception e) {
                // A failing line gets an error status, which doCalculate turns into zero, and the
                // loop continues with the next line.
                line.status = new ExpressStatus(line.ruleExpr, e);
                String temp = ThrowableHelper.toString(e);
                temp = temp == null ? "" : temp;
                errMsg.add(String.format(ResManager.loadKDString("转换公式[%1$s]失败,param[投资公司:%2$s,被投资公司:%3$s,持股类型:%4$s],cause:%5$s", "InvElimGenerateService_0", "fi-bcm-business", new Object[0]),
                        line.ruleExpr, line.relaModel.holdCompanyNum, line.relaModel.invCompanyNum, line.relaType.getDesc(), temp.substring(0, Math.min(temp.length(), 400))));
                // Printing the expression can itself fail, so the raw rule text is logged in that
                // case.
                try {
                    log.error(String.format("转换公式[%s]失败！", expr == null ? line.ruleExpr : expr.toString()), e);
                } catch (Exception e1) {
                    log.error(String.format("转换公式[%s]失败！", line.ruleExpr), e);
                }
            }
        }
    }

    /**
     * 遍历公式, 为函数参数补全信息
     *
     * @param line
     */
    private void walkExpress(Expression exprs, CalcLine line) {
        // Only INV, ESP and V functions are allowed anywhere in a rule; any other name, compared
        // in upper case, aborts parsing of that line. Both sides of binary operators and the
        // operand of unary ones are walked; other nodes are left as they are.
        if (exprs instanceof FunctionExpr) {
            String func = ((FunctionExpr) exprs).getFuncionName().toUpperCase(Locale.ENGLISH);
            switch (func) {
                case "INV":
                    parseFormula_Inv((FunctionExpr) exprs, line);
                    break;
                case "ESP":
                    parseFormula_Esp((FunctionExpr) exprs, line);
                    break;
                case "V":
                    parseFormula_V((FunctionExpr) exprs, line);
                    break;
                default:
                    throw new KDBizException(String.format("Not support function [%s]", func));

            }
        } else if (exprs instanceof BinaryOperationExpr) {
            walkExpress(((BinaryOperationExpr) exprs).getLeft(), line);
            walkExpress(((BinaryOperationExpr) exprs).getRight(), line);
        } else if (exprs instanceof UnaryOperationExpr) {
            walkExpress(((UnaryOperationExpr) exprs).getOperand(), line);
        }
    }


    /**
     * 解析INV的公式
     *
     * @param exprs
     */
    private void parseFormula_Inv(FunctionExpr exprs, CalcLine line) {
        List<Object> params = exprs.getParameters();
        // Calls with fewer than six parameters are left untouched. A blank fourth parameter
        // becomes the unit currency and a blank first one the current relation's investee.
        if (params != null && params.size() >= 6) {
            // 币别
            if (isBlank(params.get(3))) {
                params.set(3, packString(getUnitCurrency()));
            }
            if (isBlank(params.get(0))) {
                // 未指定时取当前关系的被投资公司
                params.set(0, packString(line.relaModel.invCompanyNum));
            }
        }
    }

    /**
     * 解析ESP的公式
     *
     * @param exprs
     */
    private void parseFormula_Esp(FunctionExpr exprs, CalcLine line) {
        List<Object> params = exprs.getParameters();
        // Positions 2, 3 and 4 are scenario, year and period, filled from the context when blank.
        // Position 5 is always overwritten with the holder, and position 6 with the investee,
        // appended when only six parameters exist.
        if (params != null && params.size() >= 6) {
            if (isBlank(params.get(2))) {           // 场景
                params.set(2, packString(ctx.getScenariodNum()));
            }

            if (isBlank(params.get(3))) {           // 年
                params.set(3, packString(ctx.getFyNum()));
            }

            // 期间
            if (isBlank(params.get(4))) {
                // During opening-balance expansion the period chosen by parseCalcExprssion is used
                // instead of the current one.
                if (StringUtils.isNotEmpty(line.laspPeriod4Esp)) {
                    params.set(4, packString(line.laspPeriod4Esp));
                } else {
                    params.set(4, packString(ctx.getPeriodNum()));
                }
            } else {
                // 期间转换（在当前期间基础上）
                String param_period = handelParam(params.get(4));
                Optional<String> op = PeriodUtils.trans2SpecificFy(ctx.getModelNum(), ctx.getFyNum(), param_period);
                if (op.isPresent()) {
                    params.set(4, packString(op.get()));
                }
            }
            // 填充持股公司和被投资公司
            params.set(5, packString(line.relaModel.holdCompanyNum));
            if (params.size() > 6) {
                params.set(6, packString(line.relaModel.invCompanyNum));
            } else {
                params.add(packString(line.relaModel.invCompanyNum));
            }
        }
    }

    /**
     * 解析V公式, 补全维度参数
     *
     * @param exprs
     * @param line
     */
    private void parseFormula_V(FunctionExpr exprs, CalcLine line) {
        List<Object> params = exprs.getParameters();
        int index = 0;
        Recorder<Boolean> isExistCurrency = new Recorder<Boolean>(false);
        Recorder<Boolean> isExistFy = new Recorder<Boolean>(false);
        Recorder<Boolean> isExistPeriod = new Recorder<Boolean>(false);
        Recorder<Boolean> isExistScenario = new Recorder<Boolean>(false);
        Recorder<Boolean> isExistPross = new Recorder<Boolean>(false);
        Recorder<Boolean> isExistAuditTrail = new Recorder<Boolean>(false);
        String companyNum = null;
        String orginalCompayNum = null, formulaEntityNum = null;
        int currencyIndex = -1;
        boolean isInvCompany = false;
        // 体系是否包含审计线索维度
        boolean isExistAuditTrailDimension = MemberReader.isExistAuditTrailDimension(MemberReader.findModelNumberById(ctx.getModelId()));

        // Each parameter has the form dimension.member; the loop rewrites placeholder members in
        // place and records which dimensions appear, and defaults are appended afterwards.
        for (Object p : params) {
            String temp = handelParam(p);
            String[] splitArr = VFormula.splitDimAndMemb(temp);
            if (splitArr.length == 2) {
                if (splitArr[1].equalsIgnoreCase("HolderOrg")) {
                    // 持股公司
                    companyNum = line.relaModel.holdCompanyNum;
                    params.set(index, packDimAndMemb(splitArr[0], companyNum));
                } else if (splitArr[1].equalsIgnoreCase("InvestOrg")) {
                    // 被投资公司
                    companyNum = line.relaModel.invCompanyNum;
                    // For the entity dimension an investee with a controlling holding company is
                    // replaced by that company's number, and the investee number is kept; other
                    // dimensions receive the investee number itself.
                    if (isMatchDim(splitArr[0], DimTypesEnum.ENTITY)) {
                        String ctrlOrg = ctx.getCtrlHoldingCompanyScheme().searchCtrlHoldingCompany(companyNum);
                        params.set(index, packDimAndMemb(splitArr[0], StringUtils.isEmpty(ctrlOrg) ? companyNum : ctrlOrg));
                        isInvCompany = true;
                        orginalCompayNum = companyNum;
                    } else {
                        params.set(index, packDimAndMemb(splitArr[0], companyNum));
                    }
                } else if (isMatchDim(splitArr[0], DimTypesEnum.ENTITY)) {
                    companyNum = splitArr[1];
                } else if (isMatchDim(splitArr[0], DimTypesEnum.PERIOD)) {
                    // 解析期间
                    if (kd.bos.util.StringUtils.isNotEmpty(splitArr[1])) {
                        // A relative or coded period is resolved against the current year and
                        // period, and replaced only when a result is present.
                        Optional<String> op = PeriodUtils.trans2SpecificPeriod(ctx.getModelNum(), ctx.getFyNum(), ctx.getPeriodNum(), splitArr[1], true);
                        if (op.isPresent()) {
                            params.set(index, packDimAndMemb(splitArr[0], op.get()));
                        }
                    }
                } else if (isMatchDim(splitArr[0], DimTypesEnum.YEAR) && kd.bos.util.StringUtils.isNotEmpty(splitArr[1])) {
                    // 解析年
                    Optional<String> op = PeriodUtils.trans2SpecificFy(ctx.getModelNum(), ctx.getFyNum(), splitArr[1]);
                    if (op.isPresent()) {
                        params.set(index, packDimAndMemb(splitArr[0], op.get()));
                    }
                } else if (isMatchDim(splitArr[0], DimTypesEnum.CURRENCY) && kd.bos.util.StringUtils.isNotEmpty(splitArr[1])) {
                    // 记录币种参数位置
                    currencyIndex = index;
                }
                // 当前引用的实体
                if (isMatchDim(splitArr[0], DimTypesEnum.ENTITY)) {
                    // Read back from the list so that an investee replaced by its controlling
                    // company is the entity used for conversion.
                    formulaEntityNum = VFormula.splitDimAndMemb(handelParam(params.get(index)))[1];
                }
            }
            // 记录已存在的维度
            PredicateExistDim(DimTypesEnum.CURRENCY, splitArr[0], isExistCurrency);
            PredicateExistDim(DimTypesEnum.YEAR, splitArr[0], isExistFy);
            PredicateExistDim(DimTypesEnum.PERIOD, splitArr[0], isExistPeriod);
            PredicateExistDim(DimTypesEnum.SCENARIO, splitArr[0], isExistScenario);
            PredicateExistDim(DimTypesEnum.PROCESS, splitArr[0], isExistPross);
            if (isExistAuditTrailDimension) {
                PredicateExistDim(DimTypesEnum.AUDITTRIAL, splitArr[0], isExistAuditTrail);
            }
            index++;
        }

        // Missing dimensions are appended in the order currency, year, period, scenario, process
        // and audit trail; the currency is the detail entity currency for type 2.
        if (!isExistCurrency.getRecord()) {
            params.add(packDimAndMemb(DimTypesEnum.CURRENCY.getShortNumber(), this.elimTemplateType == 2 ? ctx.getDetailEntityCurrency().p2 : getUnitCurrency()));
        }

        if (!isExistFy.getRecord()) {
            params.add(packDimAndMemb(DimTypesEnum.YEAR.getShortNumber(), ctx.getFyNum()));
        }

        // 期间
        if (!isExistPeriod.getRecord()) {
            // Opening-balance expansion supplies the earlier period chosen in parseCalcExprssion.
            if (StringUtils.isNotEmpty(line.lastPeriod4V)) {
                // 期初展开时使用对应期间
                params.add(packDimAndMemb(DimTypesEnum.PERIOD.getShortNumber(), line.lastPeriod4V));
            } else {
                params.add(packDimAndMemb(DimTypesEnum.PERIOD.getShortNumber(), ctx.getPeriodNum()));
            }
        }

        if (!isExistScenario.getRecord()) {
            params.add(packDimAndMemb(DimTypesEnum.SCENARIO.getShortNumber(), ctx.getScenariodNum()));
        }

        // 过程EIRpt替换为IRpt，未指定过程时默认Rpt
        if (isExistPross.getRecord()) {
            int i = 0;
            for (Object param : params) {
                StringExpr expr = (StringExpr) param;
                if (expr.getValue().equals(DimTypesEnum.PROCESS.getShortNumber() + "." + "EIRpt")) {
                    params.set(i, new StringExpr(DimTypesEnum.PROCESS.getShortNumber() + "." + "IRpt"));
                    break;
                }
                i++;
            }
        } else {
            // A formula without a process parameter reads the Rpt process.
            params.add(packDimAndMemb(DimTypesEnum.PROCESS.getShortNumber(), "Rpt"));
        }

        // companyNum is the last entity-like member seen; ATTotal is chosen only when an InvestOrg
        // entity was handled and a controlling holding company is found for companyNum, otherwise
        // EntityInput.
        if (isExistAuditTrailDimension && !isExistAuditTrail.getRecord()) {
            String ctrlOrg = ctx.getCtrlHoldingCompanyScheme().searchCtrlHoldingCompany(companyNum);
            //被投资公司存在控制方时取ATTotal，否则取EntityInput
            params.add(isInvCompany && StringUtils.isNotEmpty(ctrlOrg) ? packDimAndMemb(DimTypesEnum.AUDITTRIAL.getShortNumber(), "ATTotal")
                    : packDimAndMemb(DimTypesEnum.AUDITTRIAL.getShortNumber(), "EntityInput"));
        }

        //处理关联过程的实体
        handleOrgRelaProcess(params, line);

        //换算币种处理
        handleCvtCurrency(currencyIndex, params, line, formulaEntityNum);
    }


    /**
     * 处理换算币种，公式本身无法解决
     *
     * @param currencyIndex
     * @param params
     * @param line
     */
    private void handleCvtCurrency(int currencyIndex, List<Object> params, CalcLine line, String entityNum) {
        // 需要转换货币信息
        if (currencyIndex != -1) {
            String temp = handelParam(params.get(currencyIndex));
            String[] splitArr = VFormula.splitDimAndMemb(temp);
            String adjCurrency = null;
            CvtSplitItem cvtItem = new CvtSplitItem();
            // 实体编码形如A_B时取B
            entityNum = entityNum.contains("_") ? entityNum.split("_")[1] : entityNum;
            // The id comes from the holding company map when present, else from the member cache
            // by number.
            cvtItem.entityId = ctx.getInvestCompanyMap().get(entityNum) != null ? ctx.getInvestCompanyMap().get(entityNum) : MemberReader.findEntityMemberByNum(ctx.getModelNum(), entityNum).getId();
            // Members not loaded by initInvRelaCurrency are cached on first use with their long
            // number, own currency and parent currency.
            if (!relaCurrMap.containsKey(entityNum)) {
                IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(ctx.getModelNum(), cvtItem.entityId);
                relaCurrMap.put(entityNum, Triple.of(entityMember.getLongNumber(), entityMember.getCurrency(), entityMember.getParent().getCurrency()));
            }
            cvtItem.srcCurrency = relaCurrMap.get(entityNum).getMiddle();

            // Tokens are matched case-sensitively; an unknown member leaves adjCurrency null, so
            // the parameter keeps its written currency.
            switch (splitArr[1]) {
                case "EC": // ec
                    adjCurrency = MemberReader.findEntityMemberByNum(ctx.getModelNum(), entityNum).getCurrency();
                    break;

                // For the RAdj process the parent's currency is used unless the parent is the root
                // "Entity"; in any other process the entity's own currency is used.
                case "DC":
                    IDNumberTreeNode treeNode = MemberReader.findEntityMemberByNum(ctx.getModelNum(), entityNum);
                    // RAdj过程且非顶层组织时取上级组织币种
                    String processNum = null;
                    for (Object p : params) {
                        String[] paramArr = VFormula.splitDimAndMemb(handelParam(p));
                        if (paramArr.length == 2 && match(DimTypesEnum.PROCESS, paramArr[0])) {
                            processNum = paramArr[1];
                        }
                    }
                    if ("RAdj".equals(processNum) && (!treeNode.getParent().getNumber().equals("Entity"))) {
                        treeNode = treeNode.getParent();
                    }
                    adjCurrency = treeNode.getCurrency();
                    break;

                // These four tokens need the holder or investee in relaCurrMap; when absent the
                // method returns, leaving the token in place and registering no conversion.
                case "INVESTORGEC":// 被投资公司本位币
                    if (!relaCurrMap.containsKey(line.getRelaModel().invCompanyNum)) {
                        return;
                    }
                    adjCurrency = relaCurrMap.get(line.getRelaModel().invCompanyNum).getMiddle();
                    break;
                case "INVESTORGPC": // 被投资公司上级组织币种
                    if (!relaCurrMap.containsKey(line.getRelaModel().invCompanyNum)) {
                        return;
                    }
                    adjCurrency = relaCurrMap.get(line.getRelaModel().invCompanyNum).getRight();
                    break;
                case "HOLDERORGEC": // 投资公司本位币
                    if (!relaCurrMap.containsKey(line.getRelaModel().holdCompanyNum)) {
                        return;
                    }
                    adjCurrency = relaCurrMap.get(line.getRelaModel().holdCompanyNum).getMiddle();
                    break;
                case "HOLDERORGPC": // 投资公司上级组织币种
                    if (!relaCurrMap.containsKey(line.getRelaModel().holdCompanyNum)) {
                        return;
                    }
                    adjCurrency = relaCurrMap.get(line.getRelaModel().holdCompanyNum).getRight();
                    break;
                case "COMMONORGEC":
                    // 持股公司与被投资公司最近共同上级组织的币种
                    if (relaCurrMap.containsKey(line.getRelaModel().holdCompanyNum) && relaCurrMap.containsKey(line.getRelaModel().invCompanyNum)) {
                        String theSameParentLongNum = CheckingDataHandler
                                .getTheSameParentLongNum(relaCurrMap.get(line.getRelaModel().holdCompanyNum).getLeft(), relaCurrMap.get(line.getRelaModel().invCompanyNum).getLeft());
                        final IDNumberTreeNode node = MemberReader
                                .findMemberByPredicate(ctx.getModelNum(), PresetConstant.ENTITY_DIM, p -> p.getLongNumber().equals(theSameParentLongNum));
                        if (node != null && node.getCurrency() != null) {
                            adjCurrency = node.getCurrency();
                            // 记录折算路径
                            cvtItem.cvt_org_path = CheckingDataHandler.trans2CvtPath(theSameParentLongNum, relaCurrMap.get(entityNum).getLeft());
                        } else {
                            //未找到维度币种，取数为0
                            line.notFoundCurr = true;
                            return;
                        }
                    } else {
                        return;
                    }

                    break;
                default:
                    break;
            }
            // 重新装填
            if (StringUtils.isNotEmpty(adjCurrency)) {
                params.set(currencyIndex, packDimAndMemb(DimTypesEnum.CURRENCY.getShortNumber(), adjCurrency));
            }
            // 期初展开的期间不做折算
            if (StringUtils.isNotEmpty(line.lastPeriod4V)) {
                return;
            }
            // 收集折算维度
            HashMultimap<String, String> scope = HashMultimap.create();
            // Entity, year, period, currency and scenario are read from the final list, so
            // defaults appended by parseFormula_V are included.
            int size = params.size();
            for (int i = 0; i < size; i++) {
                String[] dimAndMember = VFormula.splitDimAndMemb(handelParam(params.get(i)));
                if (isMatchDim(dimAndMember[0], DimTypesEnum.ENTITY)) {
                    cvtItem.entity = dimAndMember[1];
                } else if (isMatchDim(dimAndMember[0], DimTypesEnum.YEAR)) {
                    cvtItem.fy = dimAndMember[1];
                } else if (isMatchDim(dimAndMember[0], DimTypesEnum.PERIOD)) {
                    cvtItem.period = dimAndMember[1];
                } else if (isMatchDim(dimAndMember[0], DimTypesEnum.CURRENCY)) {
                    cvtItem.cvtCurrency = dimAndMember[1];
                } else if (isMatchDim(dimAndMember[0], DimTypesEnum.SCENARIO)) {
                    cvtItem.scenario = dimAndMember[1];
                }
            }

            // When the entity's own currency already equals the target, no conversion is needed;
            // for example an entity kept in currency X and asked for X is skipped.
            if (relaCurrMap.get(cvtItem.entity.contains("_") ? cvtItem.entity.split("_")[1] : cvtItem.entity).getMiddle().equals(cvtItem.cvtCurrency)) {
                return;
            }
            // Equal items collapse into one key, so each entity, year, period, currency, scenario
            // and path combination is converted once however many lines need it.
            cvtMapScope.compute(cvtItem, (k, v) -> {
                if (v == null) {
                    return scope;
                }
                v.putAll(scope);
                return v;
            });
        }
    }

    /**
     * 关联过程下，将实体参数替换为"上级组织编码_下级组织编码"
     */
    private void handleOrgRelaProcess(List<Object> params, CalcLine line) {
        // 查找实体与过程参数
        String entityNum = null, processNum = null;
        // Records the last entity and the last process parameter found.
        int entityIndex = -1, index = 0;
        for (Object p : params) {
            String[] splitArr = VFormula.splitDimAndMemb(handelParam(p));
            if (match(DimTypesEnum.ENTITY, splitArr[0])) {
                entityNum = splitArr[1];
                entityIndex = index;
            } else if (match(DimTypesEnum.PROCESS, splitArr[0])) {
                processNum = splitArr[1];
            }
            index++;
        }
        // Only relation processes are rewritten; for others the entity stays as written.
        if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
            String split = String.valueOf((char) 33);
            // 实体不是当前关系的持股公司或被投资公司
            if (!line.relaModel.invCompanyNum.equals(entityNum) && !line.relaModel.holdCompanyNum.equals(entityNum)) {
                // Long numbers are cached per thread, keyed by unit id, entity number or company
                // id.
                String parentLongNum = (String) ThreadCache.get(ctx.getOrgUnitId(), () -> getEntityLongNumber(ctx.getOrgUnitId()));
                final String finalEntity = entityNum;
                String longNumber = (String) ThreadCache.get(entityNum, () -> getEntityLongNumberByNum(parentLongNum, finalEntity));
                if (StringUtils.isNotEmpty(longNumber)) {
                    String[] splitArrs = longNumber.split(split);
                    if (splitArrs.length >= 2) {
                        params.set(entityIndex,
                                packDimAndMemb(DimTypesEnum.ENTITY.getShortNumber(), splitArrs[splitArrs.length - 2] + "_" + splitArrs[splitArrs.length - 1]));
                    }
                }
            } else {
                // For the holder or investee the nearest common parent P is found; the entity
                // becomes P's last segment joined to the segment just below P on that company's
                // path. With segments G, P, X, A and G, P, Y, B, holder A gives "P_X".
                String parentLongNum = (String) ThreadCache.get(ctx.getOrgUnitId(), () -> getEntityLongNumber(ctx.getOrgUnitId()));
                final String holdCompanyLongNum = (String) ThreadCache.get(line.relaModel.holdCompanyId, () -> getEntityLongNumberByNum(parentLongNum, line.relaModel.holdCompanyNum));
                final String invCompanyLongNum = (String) ThreadCache.get(line.relaModel.invCompanyId, () -> getEntityLongNumberByNum(parentLongNum, line.relaModel.invCompanyNum));
                String theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(holdCompanyLongNum, invCompanyLongNum);
                // Without a common parent the entity stays unchanged.
                if (StringUtils.isNotEmpty(theSameParentLongNum)) {
                    String[] pSplitArr = theSameParentLongNum.split(split);
                    int lenth = pSplitArr.length;
                    // 共同上级组织编码_共同上级下的组织编码
                    params.set(entityIndex,
                            packDimAndMemb(DimTypesEnum.ENTITY.getShortNumber(), pSplitArr[lenth - 1] + "_" + (line.relaModel.holdCompanyNum.equals(entityNum) ?
                                    holdCompanyLongNum.split(split)[lenth] : invCompanyLongNum.split(split)[lenth])));
                }
            }
        }
    }


    /**
     * 根据实体编码查询实体的长编码
     *
     * @param pLongNum 共同祖先的长编码(前缀必须包含)
     * @param number   实体编码
     * @return
     */
    private String getEntityLongNumberByNum(String pLongNum, String number) {
        // The like filter keeps members below pLongNum; among several copies the shortest long
        // number, the one nearest that ancestor, wins, and ties keep the first loaded.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", ctx.getModelId());
        qf.add("number", "=", number);
        qf.add("longnumber", "like", pLongNum + "!%");
        DynamicObject[] dynas = BusinessDataServiceHelper.load("bcm_entitymembertree", "longnumber", qf.toArray());
        AtomicReference<DynamicObject> dyna = new AtomicReference<>();
        AtomicReference<String> shortLongnumber = new AtomicReference<>("");
        if (dynas != null && dynas.length > 0) {
            dyna.set(dynas[0]);
            shortLongnumber.set(dynas[0].getString("longnumber"));
            for (DynamicObject dynaObj : dynas) {
                final String longnumber = dynaObj.getString("longnumber");
                if (shortLongnumber.get().length() > longnumber.length()) {
                    dyna.set(dynaObj);
                    shortLongnumber.set(longnumber);
                }
            }
        }
        // Falls back to the non-shared member anywhere in the model; an empty string is returned
        // when nothing matches.
        if (dyna.get() == null) {
            // 未找到时按非共享实体查询
            qf.clear();
            qf.add("model", "=", ctx.getModelId());
            qf.add("number", "=", number);
            qf.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
            dyna.set(BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "longnumber", qf.toArray()));
        }
        return dyna.get() == null ? "" : dyna.get().getString("longnumber");
    }

    private String getEntityLongNumber(long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bcm_entitymembertree", "longnumber").getString("longnumber");
    }

    /**
     * 规则的维度是否匹配
     *
     * @param compare
     * @param dimType
     * @return
     */
    private boolean isMatchDim(String compare, DimTypesEnum dimType) {
        // Accepts either the short code or the full number of the dimension; match below does the
        // same with its arguments in the other order.
        return dimType.getShortNumber().equals(compare) || dimType.getNumber().equals(compare);
    }

    /**
     * 是否存在对应维度
     *
     * @param dim       过滤的维度
     * @param compareTo 字段所属的维度
     * @param recorder  结果集
     */
    private void PredicateExistDim(DimTypesEnum dim, String compareTo, Recorder<Boolean> recorder) {
        // Only ever sets the recorder to true, so once a dimension is seen, later parameters
        // cannot clear it.
        if (match(dim, compareTo)) {
            recorder.setRecord(true);
        }
    }

    /**
     * 维度编码 是否匹配
     *
     * @param dim
     * @param compareTo
     * @return
     */
    private boolean match(DimTypesEnum dim, String compareTo) {
        return dim.getNumber().equals(compareTo) || dim.getShortNumber().equals(compareTo);
    }

    private String handelParam(Object p) {
        // Null becomes empty; otherwise the text is trimmed and all double quotes removed, so a
        // parameter printed as "Entity.A" with quotes becomes Entity.A.
        return p == null ? "" : p.toString().trim().replaceAll("\"", "");
    }

    private boolean isBlank(Object param) {
        String temp = handelParam(param);
        return StringUtils.isBlank(temp);
    }

    private StringExpr packDimAndMemb(String dim, String memb) {
        // Joins dimension and member with a dot, e.g. dim D and member X give "D.X", wrapped as a
        // string literal expression.
        return packString(dim + '.' + memb);
    }

    private StringExpr packString(String param) {
        return new StringExpr(param);
    }

    /**
     * 构建计算模型
     */
    private void buildCrossCalcModel() {
        // calcPool keeps insertion order per template, which buildElimRecord relies on to group
        // lines by relation pair.
        calcPool = LinkedHashMultimap.create();
        for (InvElimTemplateModel template : templates) {
            // Relation-process templates are skipped entirely when the unit's own period is
            // closed.
            if (OrgRelaProcessMembPool.isRelaProcess(template.getProcess())) {
                if (!checkAdjustPeriodStatus(ctx.getOrgUnitNumber())) {
                    continue;
                }
            }
            // Only relations whose type matches the template's relation type are crossed with it.
            for (RelaModel relaModel : relaTypeAndModelMap.get(template.getRelaType().getType())) {
                if (!checkCross(template, relaModel)) {
                    continue;
                }
                addtemplateNum2Rela(template, relaModel);
                int seq = 1;
                for (InvElimTemplateEntry entry : template.getEntries()) {
                    CalcLine line = new CalcLine();
                    line.entryId = entry.getEntryId();
                    line.relaModel = relaModel;
                    line.relaType = template.getRelaType();
                    line.ruleExpr = entry.getRuleExpression();
                    line.entry = entry;
                    line.isCvtAlone = template.isCvtAlone();
                    // seq numbers the entries of one template afresh for each relation.
                    line.seq = seq++;
                    // tmplId -> Line
                    calcPool.put(template.getTemplateId(), line);
                }
            }
        }
    }

    /**
     * 是否交叉
     */
    private boolean checkCross(InvElimTemplateModel template, RelaModel relaModel) {
        // A relation that names templates accepts only those. A relation naming none rejects
        // only-linked templates; for a direct relation it accepts a template only when the
        // template's adjustment flag equals the relation's use-investment-rule flag and the
        // relation is unconfirmed. Indirect and cross relations accept any other template.
        if (!relaModel.dispenseTmplIds.isEmpty()) {
            if (!relaModel.dispenseTmplIds.contains(template.getTemplateId())) {
                return false;
            }
        }
        if (relaModel.dispenseTmplIds.isEmpty()) {
            boolean isOnlyLinked = template.isOnlyLinked();
            if (isOnlyLinked) {
                return !isOnlyLinked;
            } else {
                if (InvRelaTypeEnum.DirectRelaType.getType().equals(relaModel.get("relaType"))) {
                    boolean isUsedInvRule = (Boolean) relaModel.get("isUsedInvRule");
                    boolean isConfirmedInv = (Boolean) relaModel.get("isConfirmedInv");
                    // 一般直接关系考虑是否使用投资规则
                    return (template.isUsedInvAdjElimTmpl() == isUsedInvRule) && !isConfirmedInv;
                }
            }
        }
        return true;
    }

    /**
     * 加载投资关系数据
     *
     * @return
     */
    private boolean buildRelaModel() {
        // Non-deleted relations of the unit for this model, scenario, year and period; type 2 also
        // limits them to direct relations held by the detail entity.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", ctx.getModelId());
        qf.add("scenario", "=", ctx.getScenarioId());
        qf.add("year", "=", ctx.getFyId());
        qf.add("period", "=", ctx.getPeriodId());
        // 统计当前组织下的所有持股关系
        qf.add("orgunit.number", "=", ctx.getOrgUnitNumber());
        if (elimTemplateType == 2) {
            qf.add("shareholder.number", "=", ctx.getDetailEntity().p2);
            qf.add("invrelatype", "=", InvRelaTypeEnum.DirectRelaType.getType());
        }
        qf.add("isdelete", "=", "0");
        Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache("bcm_invrelation", qf.toArray()).values();
        relaTypeAndModelMap = HashMultimap.create();
        boolean isConfirmedInv = false;
        noMerge = MergeControlHelper.getNoMergeByNumberNew(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), null);
        // Duplicate rows are merged first, so each relation key yields at most one model.
        Map<String, DynamicObject> temMap = checkRepeat(coll);
        for (DynamicObject dyna : temMap.values()) {
            boolean isUsedInvAdjElimTmpl = false;
            isConfirmedInv = dyna.getBoolean("isconfirmed");
            String relaType = dyna.getString("invrelatype");
            boolean isUsedInvRule = dyna.getBoolean("isusedinvrule");
            // 获取分摊的模板集合
            DynamicObjectCollection tmplEntries = dyna.getDynamicObjectCollection("invelimtemplate");
            // Confirmed direct relations are skipped, and the relation's use-investment-rule flag
            // becomes the model's adjustment flag; other types keep false.
            if (InvRelaTypeEnum.DirectRelaType.getType().equals(relaType)) {
                // 直接持股
                if (isConfirmedInv) { // 已确认的关系不参与
                    continue;
                }
                // 是否使用投资调整抵消规则
                isUsedInvAdjElimTmpl = isUsedInvRule;
            } else if (InvRelaTypeEnum.INDirectRelaType.getType().equals(relaType) || InvRelaTypeEnum.MultiRelaType.getType().equals(relaType)) {
                // 间接持股或交叉持股：未指定规则且不合并时跳过
                IDNumberTreeNode node = MemberReader.findEntityMemberById(ctx.getModelNum(), dyna.getLong("investeecompany_id"));
                String pNumber = node.getParent().getNumber();
                String key = pNumber + "!" + node.getNumber();
                if ((tmplEntries == null || tmplEntries.isEmpty()) && noMerge.contains(key)) {
                    continue;
                }
            }
            RelaModel model = new RelaModel();
            model.isUsedInvAdjElimTmpl = isUsedInvAdjElimTmpl;
            model.holdCompanyId = dyna.getLong("shareholder_id");
            model.holdCompanyNum = dyna.getString("shareholder.number");
            model.holdCompanyName = dyna.getString("shareholder.name");
            model.invCompanyId = dyna.getLong("investeecompany_id");
            model.invCompanyNum = dyna.getString("investeecompany.number");
            model.invCompanyName = dyna.getString("investeecompany.name");
            model.put("isUsedInvRule", dyna.getBoolean("isusedinvrule"));
            model.put("relaType", dyna.getString("invrelatype"));
            model.put("isConfirmedInv", dyna.getBoolean("isconfirmed"));
            model.put("minConfirmScale", dyna.getBigDecimal("minconfirmscale"));
            // Holder numbers go into invCompanyNumSet, which deleteOldRecord uses to scope old
            // records for types 2 and 3.
            invCompanyNumSet.add(model.holdCompanyNum);
            if (tmplEntries != null) {
                tmplEntries.forEach(e -> model.dispenseTmplIds.add(e.getLong("fbasedataid_id")));
            }
            relaModels.add(model);
            relaTypeAndModelMap.put(relaType, model);
        }
        // true tells generate() there is nothing to do.
        return relaModels.isEmpty();
    }

    /**
     * 获取所有组织的持股公司
     */
    public Map<String, String> getHolderList() {
        // For each non-shared member with a controlling organisation, maps "number!controller" to
        // "parent!number"; for duplicate keys the first row wins.
        Map<String, String> resMap = new HashMap<>();
        String selectFields = "number,id,parent.number pnumber,ctrlorg.number hnumber";
        QFilter qf = new QFilter("model", "=", ctx.getModelId());
        qf.and("ctrlorg", "!=", 0L);
        qf.and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_entitymembertree", selectFields, qf.toArray());
        docs.forEach(dyn -> {
            String key = dyn.getString("number") + "!" + dyn.getString("hnumber");
            String val = dyn.getString("pnumber") + "!" + dyn.getString("number");
            resMap.putIfAbsent(key, val);
        });
        return resMap;
    }

    private void initInvRelaCurrency() {
        QFBuilder qf = new QFBuilder();
        qf.add("model.id", "=", ctx.getModelId());
        qf.add("cslscheme.id", "=", getCslSchemeId());
        // Currencies valid on the period's last date win; members with no dated currency fall back
        // to the currency stored on the member, and the same holds for the parent.
        Date periodLastDate = PeriodUtils.getPeriodLastDate(ctx.getFyNum(), ctx.getPeriodId());
        DynamicObjectCollection col = QueryServiceHelper.query(DimEntityNumEnum.ENTITY.getEntityNum(), "id", qf.toArray());
        Set<Long> ids = new HashSet<>(col.size());
        col.forEach(e -> ids.add(e.getLong("id")));
        DynamicObjectCollection orgsCurrency = OrgCurrencyServiceHelper.getTheDateCurrency(ids, periodLastDate);
        Map<Long, String> orgId2CurrencyMap = new HashMap<>(orgsCurrency.size());
        orgsCurrency.forEach(c -> orgId2CurrencyMap.put(c.getLong("id"), c.getString("currency.number")));
        BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.ENTITY.getEntityNum(), "id,number,longnumber,currency.number,parent.currency.number,parent.id", qf.toArray()).values().forEach(e -> {
            String currency = orgId2CurrencyMap.getOrDefault(e.getLong("id"), e.getString("currency.number"));
            String parentCurrency = orgId2CurrencyMap.getOrDefault(e.getLong("parent.id"), e.getString("parent.currency.number"));
            // Each number maps to its long number, own currency and parent currency, used by the
            // currency tokens and COMMONORGEC.
            relaCurrMap.put(e.getString("number"), Triple.of(e.getString("longnumber"), currency, parentCurrency));
        });
    }

    /**
     * 加载抵消模板和分录数据
     */
    private boolean buildElimTemplateModel() {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", ctx.getModelId());
        qf.add("scenario", "=", ctx.getScenarioId());
        // Only templates with bill status C in this model and scenario are loaded.
        qf.add("billstatus", "=", "C");
        if (templateIds != null && !templateIds.isEmpty()) {
            qf.add("id", "in", templateIds);
        }
        List<String> process = getProcesses();
        // Type 1 combines an old-style condition (adjustment flag 0, no process or one of the
        // retained elimination codes) by or with a new-style one (flag 1 and any type-1 process).
        // Type 2 does the same for IRpt. Other types add no process filter.
        if (elimTemplateType == 1) {
            process.retainAll(Lists.newArrayList("ADJ", "EJE", "EOE", "EOther", "CCADJ", "CADJ"));
            QFilter oldQF = new QFilter("adjustment", "=", "0").and("process", "=", 0L).or("process.number", "in", process);
            QFilter newQF = new QFilter("adjustment", "=", "1").and("process.number", "in", getProcesses());
            qf.add(oldQF.or(newQF));
        } else if (elimTemplateType == 2) {
            process.retainAll(Lists.newArrayList("IRpt"));
            QFilter oldQF = new QFilter("adjustment", "=", "1").and("process", "=", 0L).or("process.number", "in", process);
            QFilter newQF = new QFilter("process.number", "in", getProcesses());
            qf.add(oldQF.or(newQF));
        }
        // 通过组织分配的模板参与计算
        Set<String> tplNumbers = InvTemplateDistributionService.queryTemplateByEntityId(ctx.getModelId(), ctx.getOrgUnitId(), "bcm_invelimtplassign");
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(tplNumbers)) {
            qf.add("billno", "in", tplNumbers);
        }
        Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache("bcm_invelimtemplate", qf.toArray()).values();
        for (DynamicObject dyna : coll) {
            templates.add(InvElimTemplateModel.load2Model(dyna));
        }
        return templates.isEmpty();
    }

    private long getCslSchemeId() {
        // Cached per thread under one fixed key, so later calls in the same thread reuse the first
        // value found; -1 when the unit row is not found.
        return (Long) ThreadCache.get("CsSchemeId", () -> {
            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme.id", new QFilter("id", "=", ctx.getOrgUnitId()).toArray());
            return scheme != null ? scheme.getLong("cslscheme.id") : -1L;
        });
    }

    /**
     * 计算持股比例
     */
    private void calcShareHolding() {
        // Recalculates shareholding ratios for this model, scenario, year and period, passing null
        // to calcShareHolding.
        ShareHoldingCalcService service = new ShareHoldingCalcService(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        service.calcShareHolding(null);
    }

    /**
     * 检查数据重复的情况
     *
     * @param coll
     * @return
     */
    private Map<String, DynamicObject> checkRepeat(Collection<DynamicObject> coll) {
        // 合并重复的投资关系数据
        Map<String, DynamicObject> temMap = new HashMap<>(coll.size());
        for (DynamicObject dyna : coll) {
            // Duplicate key: relation type, unit, holder and investee. For a later duplicate whose
            // ratio changed, its confirmed ratios and modified flag are copied onto the first row;
            // otherwise only its equity ratio is copied. The first row stays in the map.
            String invkey = dyna.getString("invrelatype") + "->" + dyna.getString("orgunit.number") + "->" + dyna.getString("shareholder.number") + "->" + dyna.getString("investeecompany.number");
            DynamicObject v = temMap.get(invkey);
            if (v != null) {
                // 校验比例 与本地持股比例比较
                if (checkModify(dyna)) {
                    v.set("confirmscale", dyna.getBigDecimal("confirmscale"));
                    v.set("minconfirmscale", dyna.getBigDecimal("minconfirmscale"));
                    v.set("ismodified", dyna.get("ismodified"));
                } else {
                    v.set("equvscale", dyna.getBigDecimal("equvscale"));
                }
                continue;
            }
            temMap.put(invkey, dyna);
        }
        return temMap;
    }

    /**
     * 校验持股比例是否有变更
     *
     * @param v
     * @return
     */
    private boolean checkModify(DynamicObject v) {
        BigDecimal equvscale = v.getBigDecimal("equvscale");
        // Relation types with a code above 3 compare against the minimum confirmed ratio, others
        // against the confirmed ratio; e.g. equity 0.6 against confirmed 0.55 counts as modified,
        // as does a set modified flag.
        BigDecimal confirmScale = v.getInt("invrelatype") > 3 ? v.getBigDecimal("minconfirmscale") : v.getBigDecimal("confirmscale");
        return v.getBoolean("ismodified") || (equvscale.compareTo(confirmScale) != 0);
    }


    /**
     * 投资抵消折算项：组织-年-期间-币种-情景
     */
    private static class CvtSplitItem {
        /**
         * Equality and hash use entity, year, period, both currencies, scenario and path but not
         * entityId, so items differing only in id merge into one key in cvtMapScope.
         */
        private String entity;
        private long entityId;
        private String fy;
        private String period;
        private String cvtCurrency;
        private String srcCurrency;
        private String scenario;
        /**
         * Set only for COMMONORGEC; doConvertData then takes the target currency from the first
         * organisation on this path.
         */
        private String cvt_org_path;

        @Override
        public String toString() {
            return new ToStringBuilder(this).append(entity).append(fy).append(period).append(cvtCurrency).append(srcCurrency).append(scenario)
                    .append(cvt_org_path).toString();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(entity).append(fy).append(period).append(cvtCurrency).append(srcCurrency).append(scenario)
                    .append(cvt_org_path).hashCode();
        }

        @Override
        public boolean equals(Object oth) {
            if (!(oth instanceof CvtSplitItem)) {
                return false;
            }
            CvtSplitItem item = CvtSplitItem.class.cast(oth);
            return new EqualsBuilder().append(this.entity, item.entity).append(this.fy, item.fy).append(this.period, item.period)
                    .append(this.cvtCurrency, item.cvtCurrency).append(this.srcCurrency, item.srcCurrency).append(this.scenario, item.scenario)
                    .append(this.cvt_org_path, item.cvt_org_path).isEquals();
        }
    }


    /**
     * Adjusts V formulas for the calculation service: maps process members through processMap,
     * adds audit trail ATTotal when the model has that dimension and none is given, and adds the
     * COMMONORGEC currency token when no currency is given.
     */
    private class InvElimVFormulaHandle implements IFormulaHandle {

        @Override
        public void handle(IFormula f) {
            if (VFormula.getVName().equals(f.getName())) {
                boolean isHasAT = false, isHasCY = false;
                for (int i = 0; i < f.getParamList().size(); i++) {
                    ParamItem pi = f.getParamList().get(i);
                    // Parameter text is split on dots and only the first part is compared with the
                    // short dimension codes.
                    String[] sn2n = pi.toString().split("\\.");
                    if (sn2n[0].equals(DimTypesEnum.AUDITTRIAL.getShortNumber())) {
                        isHasAT = true;
                    }
                    if (sn2n[0].equals(DimTypesEnum.PROCESS.getShortNumber())) {// 处理过程编码映射
                        if (InvElimGenerateService.processMap.containsKey(sn2n[1])) {
                            pi.fixParam(new StringExpr(DimTypesEnum.PROCESS.getShortNumber() + '.' + InvElimGenerateService.processMap.get(sn2n[1])));
                        }
                    }
                    if (sn2n[0].equals(DimTypesEnum.CURRENCY.getShortNumber())) {
                        isHasCY = true;
                    }
                }
                // 未指定审计线索且体系包含审计线索维度时补充ATTotal
                if (!isHasAT && MemberReader.isExistAuditTrailDimension(MemberReader.findModelNumberById(InvElimGenerateService.this.ctx.getModelId()))) {
                    f.getParamList().add(new ParamItem(DimTypesEnum.AUDITTRIAL.getShortNumber() + "." + "ATTotal"));

                }
                // A V formula with no currency parameter gets the COMMONORGEC token appended.
                if (!isHasCY) {
                    f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + "COMMONORGEC"));
                }
            }
        }
    }
}
