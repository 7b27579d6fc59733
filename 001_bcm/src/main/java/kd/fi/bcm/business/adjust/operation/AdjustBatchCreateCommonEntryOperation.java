/*
 * Generates adjustment documents (bcm_rptadjust headers and bcm_rptadjustdata entries) for one
 * operating unit from the adjustment templates assigned to it. generate() runs a fixed sequence.
 * It first loads cancel-merge data and picks the templates, each with an org scope. It then turns
 * every template entry into CalcLine objects in calcPool, parses their formulas and evaluates them
 * in one batch through CalculateService, and rounds the results. Inside a new transaction it
 * clears previously generated documents, groups the lines into balanced headers and entries, and
 * saves them. Shared instance state (calcPool, adjusts, entries, noBlAdjustIds, permClassCopyMap)
 * carries data from one step to the next, so the steps must run in this order.
 */
package kd.fi.bcm.business.adjust.operation;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommonTemplateEntry;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.TemplateModelValidator.CommonAdjustTemplateModelValidator;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * Nothing in the class clears calcPool, adjusts, entries or the cached org scope, so each instance
 * serves a single generate call for the unit whose id was given to the constructor.
 */
public class AdjustBatchCreateCommonEntryOperation {

    /**
     * 全局执行参数
     */
    private final AdjustOperationContext ctx;

    /**
     * 执行校验对象
     */
    private final AdjustValidatorExecute<List<CommonAdjustTemplateModel>> validatorExecute;

    /**
     * 模板模式 合并抵销为1，合并往来为2，默认情况为1
     */
    private int elimTemplateType = 1;
    /**
     * 生成调整单总数量，默认为0
     */
    private int generatCount = 0;
    /**
     * 指定执行流程参数
     */
    protected List<String> specifiedProcess = null;
    /**
     * 当前参与计算的模板模型对象
     */
    private List<CommonAdjustTemplateModel> commonAdjustTemplateModels;

    /**
     * 本次操作单位所处的树节点
     */
    private final IDNumberTreeNode unitOrgTreeNode;

    /**
     * 存储当前组织下参与合并的下级节点
     */
    private Map<Long, String> commonOrgScopeMap;

    /**
     * 取消合并的数据
     */
    private Map<String, Collection<Pair<String, String>>> noMergeMap;

    /**
     * 按模板存放的计算行数据池
     */
    private final LinkedHashMultimap<Long, CalcLine> calcPool;


    /**
     * 公式计算服务对象
     */
    private CalculateService calcService;


    /**
     * 借贷不平、不需要提交的调整单id
     */
    private final Set<Long> noBlAdjustIds = new HashSet<>(16);

    /**
     * 存放调整单单据头
     */
    protected List<DynamicObject> adjusts = new ArrayList<>();

    /**
     * 存放调整单单据体
     */
    protected List<DynamicObject> entries = new ArrayList<>();

    /**
     * 调整单币种转换对象
     */
    private final AdjustConvertService adjConvertSer;

    /**
     * 调整单汇兑差额对象
     */
    private final AdjustRateDiffCreateService createRateDiffSer;

    /**
     * Receives debug entries from the template validator, the org scope build and the
     * manual-template check; its log() text is returned from generate together with the count.
     */
    private DebugLogCollector debugLogCollector;

    /**
     * 调整单整理计算对象
     *
     * @param ctx   全局参数
     * @param orgId 操作单位
     */
    public AdjustBatchCreateCommonEntryOperation(AdjustOperationContext ctx, long orgId) {
        this.ctx = ctx;
        // Insertion-ordered multimap; the order lines go in here is the order in which entries are
        // later generated for each template.
        this.calcPool = LinkedHashMultimap.create();
        // Later code calls this node's methods without a null check, so orgId must be a member of
        // the model's entity tree.
        this.unitOrgTreeNode = MemberReader.findEntityMemberById(ctx.getModelNum(), orgId);

        // Starts with no validators; beforeInitParam registers the template validator before
        // buildCommonAdjustTemplateModel runs it.
        validatorExecute = new AdjustValidatorExecute<>(ctx);

        // 初始化 币种转换对象
        adjConvertSer = new AdjustConvertService(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        // 初始化 汇兑差额对象
        createRateDiffSer = new AdjustRateDiffCreateService(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());

        // A single collector is shared with the validator and the scope builder, so all of their
        // entries end up in one log.
        debugLogCollector = new DebugLogCollector();
    }

    /**
     * 设置当前操作类型
     *
     * @param elimTemplateType 模板模式
     */
    public void setElimTemplateType(int elimTemplateType) {
        // Must be set before generate, because getProcesses and createCommonOrgScopeMap read it; 2
        // narrows the merge scope to the unit itself.
        this.elimTemplateType = elimTemplateType;
    }

    /**
     * 构建调整单核心方法
     *
     * @return 生成数量及调试日志，异常时数量为0并返回异常信息
     */
    public Pair<Integer, String> generate() {
        // Any Throwable raised by a step below, including one from inside the transaction
        // callback, ends the run with count 0 and the error text.
        try {
            // 初始化全局参数
            this.beforeInitParam();
            // 按照基本查询条件，查询模板，填充数据对象，包含合并视角，合并范围，待生成的模板
            boolean result = this.buildCommonAdjustTemplateModel();
            // True means no template survived filtering; returning here skips calculation and
            // deleteOldData, so earlier generated documents are left as they are.
            if (result) {
                return Pair.onePair(generatCount, debugLogCollector.log());
            }

            // 初始化全局参数方法
            this.afterInitParam();
            // 初始化公式计算服务方法
            this.initCalService();
            // 公式计算方法
            this.calculateExpression();
            // 采用事务容器
            PlatUtil.executeWithTXNew(tx -> {
                // 删除旧的自动生成调整单
                this.deleteOldData();
                // 构建调整单以及调整分录
                this.buildCommonAdjustRecord();
                // 保存在构建调整单以及调整分录阶段获得的数据
                this.saveData();
            });
        } catch (Throwable t) {
            return Pair.onePair(0, AdjustmentServiceHelper.toString_Adj(t));
        }
        // generatCount holds the number of headers saved by saveData.
        return Pair.onePair(generatCount, debugLogCollector.log());
    }


    /**
     * 初始化全局参数方法
     */
    private void beforeInitParam() {
        // Cancel-merge pairs for the model, scenario, year and period, keyed by member number;
        // checkNoMergeFromPath compares each pair's p2 with the parent number on an org path.
        noMergeMap = MergeControlHelper.getCancelMergeDataByModel(
                ctx.getModelId(),
                ctx.getScenarioId(),
                ctx.getFyId(),
                ctx.getPeriodId()
        ).asMap();
        // Registered here so that validatorExecute.excute in buildCommonAdjustTemplateModel runs
        // it.
        validatorExecute.addValidator(new CommonAdjustTemplateModelValidator(debugLogCollector));
    }

    /**
     * Builds the map on the first call and returns the same cached map afterwards, holding org id
     * to org number for the orgs that take part in the merge.
     */
    private Map<Long, String> createCommonOrgScopeMap() {
        if (commonOrgScopeMap == null) {
            commonOrgScopeMap = new HashMap<>();
            // Merge-relation mode (2) uses only the unit itself; every other mode uses the unit's
            // direct children.
            if (elimTemplateType == 2) {
                commonOrgScopeMap.put(unitOrgTreeNode.getId(), unitOrgTreeNode.getName());
            } else {
                // Only rows whose parent is the unit, i.e. direct children, not deeper descendants
                // and not the unit itself.
                QFBuilder qf = new QFBuilder("parent.id", "=", unitOrgTreeNode.getId());
                List<DynamicObject> coll = new ArrayList<>(BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "longnumber,id,number,parent.number", qf.toArray()).values());
                // 记录调试过程，在过滤之前。
                Map<Long, String> versionFilterMap = debugLogCollector.isDebug()
                        ? coll.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("number"))) : Collections.emptyMap();
                // The loop below iterates the same list after this call, so the version filter
                // works on coll itself.
                EntityVersioningUtil.filterVersionOrgTree(coll, ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());

                for (DynamicObject dyna : coll) {
                    // A child is dropped when any parent-child link on its path has been cancelled
                    // from merging.
                    if (checkNoMergeFromPath(dyna.getString("longnumber"))) {
                        debugLogCollector.addDebugLog(e -> {
                            e.put(ResManager.loadKDString("不参与合并的组织编码：", "AdjustBatchCreateCommonEntryOperation_4", "fi-bcm-business", new Object[]{}),
                                    dyna.getString("number"));
                        });
                        continue;
                    }
                    // Outside debug mode the map is the empty Collections map, so removal is
                    // skipped.
                    if (!versionFilterMap.isEmpty()) {
                        versionFilterMap.remove(dyna.getLong("id"));
                    }
                    commonOrgScopeMap.put(dyna.getLong("id"), dyna.getString("number"));

                }
                // Returning null means nothing is logged when no expired org remains.
                debugLogCollector.addDebugLog("", () -> {
                    if (!versionFilterMap.isEmpty()) {
                        return String.format(ResManager.loadKDString("已失效组织编码：%s", "AdjustBatchCreateCommonEntryOperation_5", "fi-bcm-business", new Object[]{}), String.join(",", versionFilterMap.values()));
                    }
                    return null;
                });
                debugLogCollector.end(String.format("/**执行过程为%s的调试日志**/{", getProcesses()), ",");
            }
        }
        return commonOrgScopeMap;
    }

    /**
     * Checks the pairs (path[i], path[i+1]) starting at i = 1, so the first path element is never
     * used as a parent. Example: "A!B!C!D" checks whether C has a cancel pair with p2 = B, or D
     * has one with p2 = C. A path of fewer than three parts returns false.
     */
    private boolean checkNoMergeFromPath(String longnumber) {
        String[] path = longnumber.split("!");

        for (int i = 1; i < path.length - 1; i++) {
            String num = path[i + 1];
            String pNum = path[i];
            if (noMergeMap.containsKey(num)
                    && noMergeMap.get(num).parallelStream().anyMatch(p -> p.p2.equals(pNum))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 准备待执行的模版数据
     *
     * @return 是否提前结束
     */
    protected boolean buildCommonAdjustTemplateModel() {
        // 通过操作单位的编码找到分配的模板Ids
        Collection<Long> tempIdCollection = AdjustTemplateHelper.getAssignOrgNumToTempIdCache(ctx.getModelId(), ctx.getScenarioId(), unitOrgTreeNode.getNumber(),
                TemplateCatalogEnum.PRTADJUST.getTemplatetype());

        // 判断是否有模板
        if (tempIdCollection.size() > 0) {
            // 获取模板数据
            List<CommonAdjustTemplateModel> templs = AdjustTemplateHelper.getTemplateListCache(ctx.getModelId(),
                    ctx.getScenarioId(), tempIdCollection);
            // 手工修改的模板编码
            Collection<String> manualChangedTmpNumSet = collectManualChangedTmp(templs);
            // 获取指定组织不执行的模板以及对应组织
            Map<Long, Collection<Long>> tempId2OrgIdMap = AdjustTemplateHelper.getAssignTemplateId2OrgIdWithExcept(
                    ctx.getModelId(), ctx.getScenarioId(), tempIdCollection);
            // 获取本次指定的流程
            List<String> processScope = getProcesses();
            // 初始化待执行的模版
            commonAdjustTemplateModels = new ArrayList<>(templs.size());
            // Keeps only templates that pass every filter below; the kept ones are then checked by
            // the validators.
            for (CommonAdjustTemplateModel temp : templs) {
                // The manual-change query returns the extendfrom values, which are template
                // numbers, so a template with an audited manual adjustment for this unit is never
                // regenerated.
                if(manualChangedTmpNumSet.contains(temp.getNumber())){
                    continue;
                }
                // 按照流程过滤
                String process = temp.getProcess();
                // Only templates whose process is in the list from getProcesses (or the specified
                // processes) take part.
                if (!processScope.contains(temp.getProcess())) {
                    continue;
                }
                // 如果公司没有下级，跳过合并相关流程的模板。
                if (unitOrgTreeNode.isLeaf() && (OrgRelaProcessMembPool.isRelaProcess(process) || "DEJE".equals(process)
                        || "DADJ".equals(process))) {
                    // A leaf unit has no children, so merge-relation, DEJE and DADJ templates have
                    // nothing to work on.
                    continue;
                }
                // 给模板设值当前合并节点
                temp.setMergeNode(unitOrgTreeNode);
                // 根据流程判断是否合并单位
                if (OrgRelaProcessMembPool.isRelaProcess(process)) {
                    // Merge-relation processes spread the template over the child orgs from
                    // createCommonOrgScopeMap; the excluded orgs for the template are then removed
                    // from this scope.
                    temp.setOrgScope(createCommonOrgScopeMap().keySet());
                } else {
                    // Other processes run for the operating unit alone.
                    temp.setOrgScope(Sets.newHashSet(unitOrgTreeNode.getId()));
                }
                // 剔除模板指定不执行的单位
                temp.getOrgScope().removeAll(tempId2OrgIdMap.getOrDefault(temp.getId(), Collections.EMPTY_SET));
                // 组织范围不为空时加入待执行模版
                if (temp.getOrgScope().size() > 0) {
                    // A template left with no org after the exclusions is dropped.
                    commonAdjustTemplateModels.add(temp);
                }
            }
            // Runs the validators registered in beforeInitParam over the kept templates.
            validatorExecute.excute(commonAdjustTemplateModels);
            // Closes the template section of the debug log, headed with the processes in scope.
            debugLogCollector.end(String.format("/**执行过程为%s的模板调试日志**/{", getProcesses()));
        }
        // 判断是否提前结束
        return commonAdjustTemplateModels == null || commonAdjustTemplateModels.isEmpty();
    }

    /**
     * Looks up audited manual adjustments (sourcetype MANUAL) for this unit, period and process
     * scope whose extendfrom is one of the given template numbers.
     */
    private Collection<String> collectManualChangedTmp(List<CommonAdjustTemplateModel> tempList) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", ctx.getModelId());
        qfBuilder.add("scenario", "=", ctx.getScenarioId());
        qfBuilder.add("year", "=", ctx.getFyId());
        qfBuilder.add("period", "=", ctx.getPeriodId());
        qfBuilder.add("process", "in", getProcesses());
        qfBuilder.add("extendfrom", "in", tempList.stream().map(p -> p.getNumber()).collect(Collectors.toList()));
        qfBuilder.add("status", "=", RptAdjustStatusEnum.AUDIT.status());
        qfBuilder.add("entity", "=", unitOrgTreeNode.getId());
        qfBuilder.add("sourcetype", "=", ElimRptAdjSourceTypeEnum.MANUAL.getValue() + "");
        // Keyed by adjustment number with its source template number as the value; the values are
        // what callers match against template numbers.
        Map<String, String> noManualChangedTmpMap =QueryServiceHelper.query("bcm_rptadjust","number,extendfrom",qfBuilder.toArray()).parallelStream().collect(Collectors.toMap(p -> p.getString("number"), p -> p.getString("extendfrom")));
        // Records one debug entry per blocking manual adjustment, keyed by template number and
        // naming that adjustment's number.
        debugLogCollector.addDebugLog(e -> {
            if (noManualChangedTmpMap.size() > 0) {
                noManualChangedTmpMap.forEach((adjnum, tmpNum) -> {
                    e.put(tmpNum, ResManager.loadKDString("此模板已存在手工修改且状态为已审核的自动分录%s，不可自动生成。" ,"AdjustBatchCreateCommonEntryOperation_3", "fi-bcm-business", new Object[]{adjnum}));
                });
            }
        });
        // Template numbers may repeat in this collection when several manual adjustments come from
        // one template; contains() is unaffected.
        return noManualChangedTmpMap.values();
    }

    /**
     * 初始化全局参数方法
     */
    private void afterInitParam() {

    }


    /**
     * 初始化计算服务
     */
    protected void initCalService() {
        // The calculation context uses the unit's currency; the second argument is passed as null.
        CalContext calContext = new CalContext(ctx.getModelNum(),
                null, ctx.getFyNum(), ctx.getPeriodNum(),
                ctx.getScenariodNum(), unitOrgTreeNode.getCurrency());
        // Exposes the unit's id and number to the formulas as context properties.
        calContext.setProperty("orgUnitId", unitOrgTreeNode.getId());
        calContext.setProperty("orgUnitNumber", unitOrgTreeNode.getNumber());
        // Must exist before calculateExpression, since parseExpression registers expressions on
        // this service.
        this.calcService = new CalculateService(calContext);
    }

    /**
     * 计算公式逻辑
     */
    protected void calculateExpression() {
        // One CalcLine per template, scope org and entry is created first; formula lines are
        // parsed and registered, and then all of them are evaluated in one batch.
        buildExpression();
        parseExpression();
        doCalculate();

    }

    /**
     * 构造表达式方法
     */
    private void buildExpression() {
        // 循环判断 模板 分录的内容是否需要执行公式计算
        for (CommonAdjustTemplateModel temp : commonAdjustTemplateModels) {
            // Lines multiply across orgs: a template with 2 scope orgs and 3 entries yields 6
            // lines, more if float formulas apply.
            for (Long orgId : temp.getOrgScope()) {
                for (CommonTemplateEntry entry : temp.getEntries()) {
                    // Each line carries its org, template entry, template, spread manager and
                    // merge node, which the formula parser reads.
                    CalcLine line = new CalcLine();
                    // 设置单位
                    line.setOrgId(orgId);
                    // 设置当前模板分录数据
                    line.setEntry(entry);
                    // 设置当前模板数据
                    line.setTmp(temp);
                    // 维度分类汇总设置
                    line.setSpreadManager(temp.getSpreadManager());
                    line.setUnitOrgTreeNode(unitOrgTreeNode);
                    // 是否包含公式，如果包含，添加到缓存池中
                    if (entry.isHasFormula()) {
                        // A balance line goes into the pool without a formula value;
                        // parseExpression skips it, and buildCommonAdjustRecord sets its amount
                        // from the group's imbalance.
                        if (entry.isBalanceLine()) {
                            calcPool.put(temp.getId(), line);
                        } else {
                            // An entry with float formulas yields one line per formula; an empty
                            // formula list adds no line for that entry.
                            for (String formula : entry.getFloatFormulas()) {
                                // 浮动公式复制多份，每份CalcLine的ruleExpr替换成模板公式行上独立的一个公式。
                                line = line.clone();
                                line.setRuleExpr(formula);
                                calcPool.put(temp.getId(), line);
                            }
                        }
                    } else {
                        // An entry without a formula keeps its fixed template value.
                        line.setValue(entry.getValue());
                        calcPool.put(temp.getId(), line);
                    }
                }
            }
        }
    }

    /**
     * 表达式解析方法
     */
    private void parseExpression() {
        // Reused across iterations; each line's formula is parsed anew.
        Expression expr = null;
        // 过滤获得所有含有公式的数据，并且创建公式解析对象
        for (CalcLine line : calcPool.values()) {
            // 有公式且不是平衡行
            if (!StringUtils.isEmpty(line.getRuleExpr()) && !line.getEntry().isBalanceLine()) {
                try {
                    // Parses the Excel-style text, then AdjustFormulaParseHelper rewrites the
                    // expression for this line's context; the rewritten text replaces ruleExpr.
                    expr = ExcelFormulaPaserHelper.parse(line.getRuleExpr());
                    expr = AdjustFormulaParseHelper.parseExpress(ctx, expr, line);
                    line.setRuleExpr(expr.toString());
                    // 拆出来分批进行计算
                    line.setStatus(this.calcService.addCalculateExpress(line.getRuleExpr()));
                    // 为了释放内存，将模板模型引用去掉，必须的方法可以从line取
                    line.setTmp(null);
                    line.setUnitOrgTreeNode(null);
                    line.setSpreadManager(null);
                } catch (Throwable e) {
                    // A single failing formula aborts the whole run before any data is deleted or
                    // saved; generate turns it into count 0 and this message.
                    throw new KDBizException(String.format(ResManager.loadKDString("公式解析失败,失败原因为%s", "AdjustBatchCreateCommonEntryOperation_1",
                            "fi-bcm-business", new Object[]{}), AdjustmentServiceHelper.toString_Adj(e)));
                }
            }
        }
    }

    /**
     * 执行计算
     */
    private void doCalculate() {
        // Evaluates every expression registered during parsing in one batch.
        calcService.batchCalculate();
        // Queried once and used as the fallback scale for accounts with no scale of their own.
        int precision = this.getCurrencyPrecision();
        Map<String, Integer> accountScale = CurrencyScaleHandler.getAccountScale(ctx.getModelId());
        for (CalcLine line : calcPool.values()) {
            // Only lines with a status (parsed formulas) whose evaluation raised no exception get
            // a computed value and a debug string of formula and evaluated expression.
            if (line.getStatus() != null && !line.getStatus().hasException()) {
                Object value = this.calcService.evalExpress(line.getStatus());
                line.setValue(InvestUtils.convertToBigDecimal(value));
                line.setDebugFormula(calcService.trans2FormulaEexprss(line.getStatus())
                        + "=" + calcService.trans2EvalExpress(line.getStatus()));
            }
            // Failed formulas and unparsed balance lines reach this point with a null value and
            // are set to zero without rounding.
            if (line.getValue() == null) {
                line.setValue(BigDecimal.ZERO);
                continue;
            }
            // The account id is taken from the template row data under "Account".
            IDNumberTreeNode accountNode = MemberReader.findMemberById(ctx.getModelNum(),
                    "bcm_accountmembertree", (Long) line.getEntry().getRowData().get("Account"));
            // Rounds HALF_UP to the account's configured scale, otherwise to the currency
            // precision; for example 12.345 with scale 2 becomes 12.35.
            line.setValue(line.getValue().setScale(accountScale.getOrDefault(accountNode.getNumber(), precision), RoundingMode.HALF_UP));
        }
    }

    /**
     * 构建调整单
     */
    protected void buildCommonAdjustRecord() {
        // Reset for each org group below, so entry sequence numbers restart at 1 in every group.
        int seq = 1;
        CalcLine balanceLine = null;
        // In invest-elimination debug mode, zero-value lines and balance lines for already
        // balanced groups are also written.
        boolean isDebugModel = DebugServiceHelper.isDebugInvElim();
        // Collects generated entries under their header id until the headers are finalized below.
        Map<Long, List<DynamicObject>> groupElimEntries = new HashMap<>(100);
        List<DynamicObject> tmpEntries = null;
        for (CommonAdjustTemplateModel template : commonAdjustTemplateModels) {
            // A template whose lines were all removed or never created is skipped, and no header
            // is made for it.
            Collection<CalcLine> entries = calcPool.get(template.getId());
            // 跳过没有数据的
            if (entries.isEmpty()) {
                continue;
            }
            // 填写年、情景、期间的维度。
            this.fillTemplateModel(template);
            // 判断模板流程是否区分合并范围
            boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(template.getProcess());
            // Lines are grouped by org, then by template group number; only BALANCE templates
            // split on groupnum, all others put each org's lines into a single "" group.
            Table<Long, String, List<CalcLine>> orgGroupCalTable = HashBasedTable.create();
            entries.forEach(e -> {
                // computeIfAbsent also writes "" into the row data when groupnum is missing.
                String groupnum = BalanceTypeEnum.BALANCE.getIndex() == template.getBalancetype() ? e.getEntry().getRowData().computeIfAbsent("groupnum", s -> "").toString() : "";
                List<CalcLine> calcLines = orgGroupCalTable.get(e.getOrgId(), groupnum);
                if (calcLines == null) {
                    calcLines = new ArrayList<>();
                    orgGroupCalTable.put(e.getOrgId(), groupnum, calcLines);
                }
                calcLines.add(e);
            });

            DynamicObject elim = null;
            int orgGroupIndex = 1;
            for (Long orgId : orgGroupCalTable.rowKeySet()) {
                Map<String, List<CalcLine>> row = orgGroupCalTable.row(orgId);
                // Non-merge processes get a fresh header for each org; merge processes share one
                // header across all orgs of the template, and their entries are told apart by the
                // G prefix.
                if (!hasMerge) {
                    elim = null;
                }
                if (elim == null) {
                    // genHeadDyna also appends the new header to adjusts; headers that end up with
                    // no entries are removed again below.
                    elim = this.genHeadDyna(template);
                }
                MemberReader.findEntityMemberById(ctx.getModelNum(), orgId);
                for (Map.Entry<String, List<CalcLine>> groupCals : row.entrySet()) {
                    // Each group is balanced on its own: debit and credit totals and the balance
                    // line are tracked per group.
                    seq = 1;
                    BigDecimal debitSum = BigDecimal.ZERO;
                    BigDecimal creditSum = BigDecimal.ZERO;
                    balanceLine = null;
                    List<CalcLine> cals = groupCals.getValue();

                    for (CalcLine line : cals) {
                        // A group keeps only its last balance line, and that line is written after
                        // all other entries of the group.
                        if (line.getEntry().isBalanceLine()) {
                            // 平衡行留待最后生成
                            balanceLine = line;
                            continue;
                        }
                        // Outside debug mode, null or zero amounts produce no entry and do not
                        // count toward the totals.
                        if (!isDebugModel && (line.getValue() == null || line.getValue().compareTo(BCMConstant.Zero) == 0)) {
                            continue;
                        }
                        // The group prefix is "G" plus the org index, e.g. "G2"; genEntryDyna
                        // appends the template group number to it.
                        DynamicObject entry = this.genEntryDyna(elim, line, template, "G" + orgGroupIndex, seq++);
                        if (entry != null) {
                            groupElimEntries.computeIfAbsent(elim.getLong("id"), k -> new ArrayList<>(10)).add(entry);
                            // Debit-direction amounts add to debitSum, every other direction adds
                            // to creditSum.
                            if (line.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS) {
                                debitSum = debitSum.add(line.getValue());
                            } else {
                                creditSum = creditSum.add(line.getValue());
                            }
                        }
                    }

                    // Positive when credits exceed debits; e.g. debit 100 and credit 70 give -30.
                    BigDecimal balinceValue = creditSum.subtract(debitSum);
                    // 不平衡处理
                    if (balanceLine == null) {
                        // 没有平衡行且借贷不平的，不提交
                        if (BalanceTypeEnum.UNBALANCE.getIndex() != template.getBalancetype() && BCMConstant.Zero.compareTo(balinceValue) != 0) {
                            // An imbalance with no balance line on a template that requires
                            // balance flags the whole header, so saveData leaves it out of the ids
                            // it passes on; other groups of the same header are still written.
                            noBlAdjustIds.add(elim.getLong("id"));
                        }
                        continue;
                    }
                    // 不是调试模式并且借贷一致
                    if (!isDebugModel && BCMConstant.Zero.compareTo(balinceValue) == 0) {
                        continue;
                    }

                    // 以不平衡金额作为平衡行金额生成平衡分录
                    balanceLine.setValue(
                            balanceLine.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS ? balinceValue : balinceValue.negate());
                    DynamicObject entry = this.genEntryDyna(elim, balanceLine, template, "G" + orgGroupIndex, seq++);
                    if (entry != null) {
                        groupElimEntries.computeIfAbsent(elim.getLong("id"), k -> new ArrayList<>(10)).add(entry);
                    }
                }
                // Only merge headers move to the next group prefix for the next org; non-merge
                // headers always use G1.
                if (hasMerge) {
                    orgGroupIndex++;
                }
            }
        }
        // Numbers are fetched for every header, including those about to be dropped, so some
        // fetched numbers may go unused.
        Iterator<String> numbers = genBizRuleCode(adjusts.size()).iterator();

        // Headers with no entries are removed together with their permission-class mapping; each
        // kept header gets display sequences, multi-currency expansion and a document number.
        adjusts.removeIf(elim -> {
            List<DynamicObject> tempResult = groupElimEntries.remove(elim.getLong("id"));
            if (tempResult != null && tempResult.size() > 0) {
                // 序号计算
                AdjustConvertUtil.setAdjustDataShowSeq(tempResult);
                // May return a different list that contains converted and exchange-difference
                // entries.
                tempResult = dealMutiCurrencyEntries(elim, tempResult);
                this.entries.addAll(tempResult);
                // 取一个单据编码回来
                elim.set("number", numbers.next());
                // Clears the list after its contents have been copied into entries.
                tempResult.clear();
                return false;
            }
            // Keeps saveData from saving a permission class for a header that is never saved.
            permClassCopyMap.remove(elim.getLong("id"));
            return true;
        });
    }

    /**
     * 处理多币种分录
     *
     * @param elim
     * @param tmpEntries
     * @return
     */
    private List<DynamicObject> dealMutiCurrencyEntries(DynamicObject elim, List<DynamicObject> tmpEntries) {
        // 非多币种，直接返回
        if (unitOrgTreeNode.isLeaf() || !elim.getBoolean("multiplecurrency")) {
            // Leaf units and single-currency headers keep their entries as they are.
            return tmpEntries;
        }
        // Starts with room for three entries per source entry; the list grows as needed.
        List<DynamicObject> entries = new ArrayList<>(tmpEntries.size() * 3);
        for (DynamicObject dy : tmpEntries) {
            // The original amounts move to the cvtbefore* fields and the live amounts are cleared,
            // so the converter fills them in from the before-conversion values.
            dy.set("cvtbeforedebit", dy.get("debit"));
            dy.set("cvtbeforecredit", dy.get("credit"));
            dy.set("cvtbeforesummoney", dy.get("summoney"));
            dy.set("debit", null);
            dy.set("credit", null);
            dy.set("summoney", null);
            entries.add(dy);
            // 其他外币，新增
            Set<Long> currencySet = AdjustConvertUtil.getMultipleCurrency(ctx.getModelId(), unitOrgTreeNode.getId(),
                    elim.getString("bussnesstype"));
            for (Long curId : currencySet) {
                // One copy per extra currency, marked as non-default; e.g. 2 entries and 2 extra
                // currencies give 6 entries before exchange differences.
                DynamicObject otherCurrDy = AdjustOperationHelper.copyDynamicObject(dy, false);
                otherCurrDy.set("currency", curId);
                otherCurrDy.set("isdefaultcurrency", 0);
                entries.add(otherCurrDy);
            }
        }
        // 批量转换币种
        adjConvertSer.batchConvert(entries);
        // 生成汇兑损益
        return createRateDiffSer.createRateDiffSingleElim(entries, true);

    }

    private void fillTemplateModel(CommonAdjustTemplateModel template) {
        // Sets the Year, Scenario and Period common dimensions to this run's members and leaves
        // all other dimensions unchanged; genHeadDyna and genEntryDyna then read these member ids.
        template.getCommDimensionEntries().forEach(com -> {
            Member m = new Member();
            if ("Year".equals(com.getDimension().getNumber())) {
                m.setId(ctx.getFyId());
                com.setMember(m);
            } else if ("Scenario".equals(com.getDimension().getNumber())) {
                m.setId(ctx.getScenarioId());
                com.setMember(m);
            } else if ("Period".equals(com.getDimension().getNumber())) {
                m.setId(ctx.getPeriodId());
                com.setMember(m);
            }
        });
    }

    /**
     * Header id to permission-class id; filled in genHeadDyna, pruned when a header is dropped,
     * and read in saveData after the headers are saved.
     */
    private final Map<Long, Long> permClassCopyMap = new HashMap<>(100);

    /**
     * 生成调整单抬头动态实体
     *
     * @return 抬头数据
     */
    protected DynamicObject genHeadDyna(CommonAdjustTemplateModel template) {
        DynamicObject elimInfo = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        // The id is assigned before saving because entries, groupElimEntries, noBlAdjustIds and
        // permClassCopyMap all refer to it.
        elimInfo.set("id", GlobalIdUtil.genGlobalLongId());
        elimInfo.set("linkagelinksource", 0L);
        // 单据名称
        elimInfo.set("name", template.getName() + "_" + ctx.getFyNum());
        elimInfo.set("model", ctx.getModelId());
        elimInfo.set("scenario", ctx.getScenarioId());
        elimInfo.set("year", ctx.getFyId());
        elimInfo.set("period", ctx.getPeriodId());
        // 修改人
        elimInfo.set("modifier", ctx.getUser());
        // 修改时间
        elimInfo.set("modifytime", ctx.getNowTime());
        // 创建人
        elimInfo.set("creator", ctx.getUser());
        // 创建时间
        elimInfo.set("createtime", ctx.getNowTime());
        elimInfo.set("submitter", ctx.getUser());
        elimInfo.set("submittime", ctx.getNowTime());
        elimInfo.set("spreadjson", null);
        elimInfo.set("data", null);
        elimInfo.set("iscontinuous", null);
        // 流程类型
        BusinessTypeEnum buss = BusinessTypeEnum.searchByName(template.getBussnesstype());
        // Process and business type on the header come from the template's business type through
        // BusinessTypeEnum.
        elimInfo.set("process", buss.getProcessNumber());

        elimInfo.set("bussnesstype", buss.getName());
        // 所属单位
        elimInfo.set("belongorg", unitOrgTreeNode.getId());
        // 单据状态，默认为暂存
        elimInfo.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
        // 凭证事项
        elimInfo.set("journaltype", template.getJournaltype());
        // 调整平衡方式
        elimInfo.set("balancetype", template.getBalancetype());
        // 联动创建方式
        elimInfo.set("linkcreatetype", template.getLinkCreateType());
        // 批量生成描述
        elimInfo.set("description",
                ResManager.loadKDString("自动生成-调整底稿分录", "AdjustBatchCreateCommonEntryOperation_2", "fi-bcm-business", new Object[]{}));
        // 经营实体
        elimInfo.set("entity", unitOrgTreeNode.getId());
        // 来源模板编码
        elimInfo.set("extendfrom", template.getNumber());
        // 分录来源类型
        elimInfo.set("entrysource", "0");
        // 是否多币种
        elimInfo.set("multiplecurrency", template.getMultiplecurrency());
        // 折算前币种
        elimInfo.set("cvtbeforecurrency", template.getCvtBeforeCurrencyId());
        // 数据来源类型为底稿模版
        elimInfo.set("sourcetype", ElimRptAdjSourceTypeEnum.COMMON_PAPER.getValue());

        if (template.getPermClass() != null) {
            // The template's permission class is read as JSON and only its id is kept.
            permClassCopyMap.put(elimInfo.getLong("id"), ((JSONObject) template.getPermClass()).getLong("id"));
        }
        DynamicObjectCollection commembentry = elimInfo.getDynamicObjectCollection("commembentry");

        int seq = 1;
        DynamicObjectType type = commembentry.getDynamicObjectType();
        // One common-dimension row per template dimension, in template order, with seq starting at
        // 1 and the member filled in by fillTemplateModel.
        for (CommDimensionEntry commDimensionEntry : template.getCommDimensionEntries()) {
            DynamicObject dynaObj = new DynamicObject(type);
            dynaObj.set("comdimension", commDimensionEntry.getDimension().getId());
            dynaObj.set("commembid", commDimensionEntry.getMember().getId());
            dynaObj.set("seq", seq++);
            commembentry.add(dynaObj);
        }

        DynamicObjectCollection spreadmembentry = elimInfo.getDynamicObjectCollection("spreadmembentry");

        type = spreadmembentry.getDynamicObjectType();
        seq = 1;
        // Spread dimensions record only the dimension here; their members come from each entry's
        // row data.
        for (SpreadDimensionEntry spreadDimensionEntry : template.getSpreadDimensionEntries()) {
            DynamicObject dynaObj = new DynamicObject(type);
            dynaObj.set("spreaddimension", spreadDimensionEntry.getDimension().getId());
            dynaObj.set("seq", seq++);
            spreadmembentry.add(dynaObj);
        }
        // Added to adjusts immediately, so every header created here is either finalized or
        // removed in buildCommonAdjustRecord.
        adjusts.add(elimInfo);
        return elimInfo;
    }

    /**
     * 生成调整单分录动态实体
     *
     * @return 行单据
     */
    protected DynamicObject genEntryDyna(DynamicObject elim, CalcLine line, CommonAdjustTemplateModel template,
            String orgNumber, int seq) {
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        // For example prefix "G2" and template group "A1" give "G2.A1"; an empty template group
        // gives just "G2".
        String templGroupNum = line.getEntry().getRowData().computeIfAbsent("groupnum", r -> "").toString();
        if (StringUtils.isNotEmpty(templGroupNum)) {
            templGroupNum = ".".concat(templGroupNum);
        }
        entry.set("groupnum", orgNumber.concat(templGroupNum));
        entry.set("dseq", seq);
        entry.set("adjust", elim);
        entry.set("model", ctx.getModelId());
        // Common dimensions write their fixed member id into the entry field mapped to that
        // dimension.
        template.getCommDimensionEntries().forEach(com -> {
            entry.set(ctx.getSctx().getDimensionByNumber(com.getDimension().getNumber()).getFieldmapped(),
                    com.getMember().getId());
        });
        // Spread dimensions take the member from the template row data under the dimension number;
        // this also fills the Account field that is read below.
        template.getSpreadDimensionEntries().forEach(spread -> {
            entry.set(ctx.getSctx().getDimensionByNumber(spread.getDimension().getNumber()).getFieldmapped(),
                    line.getEntry().getRowData().get(spread.getDimension().getNumber()));
        });
        // 操作单位
        entry.set("entity", line.getOrgId());
        String currency = unitOrgTreeNode.getCurrency();
        // Merge-relation entries use the merge unit's currency and record it as the merge org;
        // other entries use the currency of their own org.
        if (OrgRelaProcessMembPool.isRelaProcess(elim.getString("process"))) {
            entry.set("merge", unitOrgTreeNode.getId());
        } else {
            IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(ctx.getModelNum(), line.getOrgId());
            currency = orgTree.getCurrency();
        }
        entry.set("currency", MemberReader.findCurrencyMemberByNum(ctx.getModelNum(), currency).getId());
        entry.set("description", line.getEntry().getRowData().computeIfAbsent("description", k -> "").toString());
        entry.set("calculatecontent", line.getDebugFormula());
        entry.set("entrysource", 3);
        entry.set("checkrecordentry", null);

        // The amount goes into debit or credit according to the template entry's direction.
        entry.set((line.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS ? "debit" : "credit"),
                line.getValue());
        IDNumberTreeNode accountNode = MemberReader.findMemberById(ctx.getModelNum(),
                "bcm_accountmembertree", entry.getLong("Account"));
        // summoney keeps the sign when the entry direction matches the account's drcrdirect
        // property and is negated otherwise; e.g. a 50 credit on a debit-nature account gives -50.
        entry.set("summoney",
                line.getEntry().getDc().getOIndex().equals(accountNode.getProperty("drcrdirect")) ?
                        line.getValue() :
                        line.getValue().negate());
        entry.set("differ", 0d);
        entry.set("isdefaultcurrency", "1");
        // 用于追溯计算过程
        entry.set("ruleexpr", line.getRuleExpr());
        AdjustOperationHelper.fillAdjustDataOfOlapOrg(ctx.getModelNum(), template.getProcess(), entry);
        return entry;
    }

    /**
     * 按编码规则批量生成单据编号
     *
     * @param size 批量个数
     * @return 批量编号集合
     */
    private Set<String> genBizRuleCode(int size) {
        // A throwaway bcm_rptadjust object stamped with the current time is passed to the
        // code-rule service to get size numbers in one call.
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        dy.set("createtime", TimeServiceHelper.now());
        String[] number = service.getBatchNumber("bcm_rptadjust", dy, null, size);
        // Returned as a hash set, so headers do not receive the numbers in the order the service
        // returned them.
        return Sets.newHashSet(number);
    }

    /**
     * Runs inside the transaction callback in generate, before the new documents are built and
     * saved.
     */
    protected void deleteOldData() {
        // Only audited and draft adjustments generated from this run's templates for this unit are cleared.
        // Manual ones are untouched, since sourcetype must be COMMON_PAPER.
        List<String> templateNums = commonAdjustTemplateModels.stream().map(DynaEntityObject::getNumber).collect(Collectors.toList());
        // With no template, nothing is cleared.
        if (!CollectionUtils.isEmpty(templateNums)) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model", "=", ctx.getModelId());
            qfBuilder.add("scenario", "=", ctx.getScenarioId());
            qfBuilder.add("year", "=", ctx.getFyId());
            qfBuilder.add("period", "=", ctx.getPeriodId());
            qfBuilder.add("process", "in", getProcesses());
            qfBuilder.add("extendfrom", "in", templateNums);
            qfBuilder.add("status", "in", Lists.newArrayList(RptAdjustStatusEnum.AUDIT.status(), RptAdjustStatusEnum.TEMPSAVE.status()));
            // Matches the unit by entity number.
            qfBuilder.add("entity.number", "=", unitOrgTreeNode.getNumber());
            qfBuilder.add("sourcetype", "=", ElimRptAdjSourceTypeEnum.COMMON_PAPER.getValue() + "");
            AdjustClearOperation clearOperation = new AdjustClearOperation(ctx.getModelId(), ctx.getScenarioId(),
                    ctx.getFyId(), ctx.getPeriodId(), qfBuilder);
            // Runs the clear with auto-back on and its check turned off.
            clearOperation.setAutoBack(true);
            clearOperation.setCheck(false);
            clearOperation.excute();
        }
    }

    /**
     * 保存数据方法
     */
    protected void saveData() {
        // Counts only headers that kept at least one entry, because empty ones were removed in
        // buildCommonAdjustRecord.
        generatCount = adjusts.size();
        // 批量保存单据头
        if (adjusts.size() > 0) {
            DynamicObject[] adjDataArr = adjusts.toArray(new DynamicObject[0]);
            // All headers are saved in one batch with the entity type of the first header.
            BusinessDataWriter.save(adjusts.get(0).getDataEntityType(), adjDataArr);
            adjusts.forEach(elim -> {
                Long permClassId = permClassCopyMap.get(elim.getLong("id"));
                // Permission classes are saved per header after the headers themselves are saved.
                if (permClassId != null) {
                    PermClassEntityHelper.savePermClass("bcm_rptadjust", elim.getLong("id"),
                            ctx.getModelId(), permClassId);
                }
            });
        }
        // 批量保存单据体
        if (entries.size() > 0) {
            DynamicObject[] entryArr = entries.toArray(new DynamicObject[0]);
            // Entries are saved in one batch after the headers they reference.
            SaveServiceHelper.save(entryArr);
        }
        // Every saved header not flagged as unbalanced.
        List<Long> auditElimIds = adjusts.stream()
                .filter(e -> !noBlAdjustIds.contains(e.getLong("id")))
                .map(e -> e.getLong("id"))
                .collect(Collectors.toList());
        // Headers whose link-create type is auto-create are sources for linkage rebuilding.
        List<Long> sourceIds = adjusts.stream()
                .filter(e -> AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(e.getString("linkcreatetype")))
                .map(e -> e.getLong("id"))
                .collect(Collectors.toList());
        // 触发联动
        if (!sourceIds.isEmpty()) {
            LinkageMappingService linkageMappingService = new LinkageMappingService(ctx.getModelId(), ctx.getFyId(), ctx.getScenarioId(), ctx.getPeriodId(), sourceIds, false);
            LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
            Map<Long, Long> sourceId2LinkageIdMap = linkageDataCollector.getSourceId2LinkageIdMap();
            sourceId2LinkageIdMap.forEach((sourceId, linkageId) -> {
                // A linkage id of 0 is ignored, and a linkage document whose source header is
                // unbalanced is left out as well.
                if (linkageId != 0 && !noBlAdjustIds.contains(sourceId)) {
                    auditElimIds.add(linkageId);
                }

            });
        }
        if (auditElimIds.size() > 0) {
            // The balanced headers and their linkage documents are passed together to
            // AdjustCheckServiceHelper.doSysToMdd.
            AdjustCheckServiceHelper.doSysToMdd(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(),
                    auditElimIds, true);
        }
    }

    /**
     * 获取币种精度，未设置时默认为2。
     */
    protected int getCurrencyPrecision() {
        String selectFields = "scaleentry.scale as scale";
        QFilter modelFilter = new QFilter("model.id", "=", ctx.getModelId());
        QFilter scenarioFilter = new QFilter("id", "=", ctx.getScenarioId());
        // Scale row for the unit's currency in the scenario's scale entries.
        QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", unitOrgTreeNode.getCurrency());
        QFilter[] filters = new QFilter[]{modelFilter, scenarioFilter, currencyFilter};
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
        // No matching row or no scale value means a precision of 2.
        if (dimObj == null || dimObj.get("scale") == null) {
            return 2;
        }
        return dimObj.getInt("scale");

    }

    private List<String> getProcesses() {
        // A specified list overrides the mode; a copy is returned so callers cannot change the
        // stored list.
        if (specifiedProcess != null) {
            return new ArrayList<>(specifiedProcess);
        }
        List<String> process;
        switch (elimTemplateType) {
            case 1:
                // Mode 1: all investment process numbers except the ADJ process numbers.
                process = InvProcessEnum.getAllNumber();
                process.removeAll(InvProcessEnum.getAllADJNumber());
                break;
            case 2:
                // Mode 2: only the RAdj and ERAdj processes.
                process = Lists.newArrayList("RAdj", "ERAdj");
                break;
            default:
                // Any other mode value uses this fixed five-process list.
                process = Lists.newArrayList("IRpt", "ADJ", "EJE", "EOE", "EOther");
                break;
        }
        return process;
    }

    public void setSpecifiedProcess(List<String> process) {
        // Stores the caller's list as given; getProcesses copies it on each call, and null falls
        // back to the mode-based list.
        specifiedProcess = process;
    }
}
