/*
 * Runs the consolidation steps for one organization node and writes their results back to the OLAP
 * store. Before the main service it marks the merge status as running and refreshes the inherited
 * status. It then runs business rules, currency conversion or extension-dimension conversion,
 * depending on whether the node is a leaf and whether the context is a consolidation pass.
 * Process-dimension values such as CC and ARPT are written by script equations of the form
 * v('dim@member,...')=v(...)+v(...), wrapped in run(SCOPE_4_AllInOne,"...") and executed against a
 * scope from genRunScriptScope, narrowed to merge accounts and handled change types. After the
 * main service it derives current-period or YTD data, marks the status finished, advances progress
 * and, for the entry context, clears progress and outline caches. Most steps log and collect their
 * exceptions instead of throwing, so later steps still run.
 */
package kd.fi.bcm.business.allinone.service.csl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustBatchCreateCommonEntryOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.AbstractExecuteService;
import kd.fi.bcm.business.allinone.service.IAggSpecialScopeAdd;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.data.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.business.extdata.ConvertExtParam;
import kd.fi.bcm.business.innertrade.report.IntrMergeHelper;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ScopeInfo;

import org.apache.commons.collections.CollectionUtils;

/**
 * Subclasses supply the run-script scope through genRunScriptScope; everything else here is shared
 * by leaf and non-leaf nodes.
 */
public abstract class AbstractCslExecuteService extends AbstractExecuteService {

    /**
     * The node being processed; whether it is a leaf decides the currency and entity members, the
     * process members and which steps run.
     */
    protected OrgNode _orgNode;
    /**
     * 当组织不需要执行任务时，不需要更新抛砖状态
     */
    protected boolean willBeSkipExecuteNotUpdateStatus = false;

    public AbstractCslExecuteService(OrgNode orgNode) {
        this._orgNode = orgNode;
    }

    @Override
    protected boolean willSkipExecuteService() {
        // A closed period for this model, org, scenario, year and period is enough on its own to
        // skip the org.
        boolean isNotOpen = !OlapDataVerifyServiceHelper.checkPeriodOpenStatus((Long) _ctx.getModel().id, _ctx.getModel().number,
                _ctx.getOrg().number, (Long) _ctx.getScenario().id, (Long) _ctx.getFy().id, (Long) _ctx.getPeriod().id);
        // Skips when the base class says so, when the PC flow is submitted, when the data is
        // archived, when the EC flow is submitted and EC equals PC (so no separate PC flow
        // applies), or when the period is not open; the result is also kept in the field.
        willBeSkipExecuteNotUpdateStatus = super.willSkipExecuteService() ||
                status.getPcFlow().isSubmit() ||
                status.getArchive().isArchive() ||
                status.getFlow().isSubmit() && _orgNode.getEC().equals(_orgNode.getPC()) ||
                isNotOpen;
        return willBeSkipExecuteNotUpdateStatus;
    }

    /**
     * Returns a new HashSet on each call, so callers may add to it without affecting other calls.
     */
    protected Set<String> getFixDimNums() {
        return Sets.newHashSet(PresetConstant.ENTITY_DIM,
                PresetConstant.FY_DIM,
                PresetConstant.PERIOD_DIM,
                PresetConstant.SCENE_DIM,
                PresetConstant.CURRENCY_DIM);
    }

    /**
     * The returned callback is invoked with the aggregation script builder, which then receives
     * the currency and entity scopes from addCslCommonScope.
     */
    protected IAggSpecialScopeAdd addSpecialDimensionScope() {
        // 如果需要组织外币维度，可以在这里定义
        return this::addCslCommonScope;
    }

    /**
     * A leaf always uses its consolidation currency and its parent-relation entity member; a
     * non-leaf does the same in a consolidation pass, and otherwise uses its entity currency and
     * its own number.
     */
    protected void addCslCommonScope(AggScriptBuilder ss) {
        if (_orgNode.isLeaf()) {
            ss.addDimensionScope(PresetConstant.CURRENCY_DIM, _orgNode.getCslCurrency());
            ss.addDimensionScope(PresetConstant.ENTITY_DIM, _orgNode.getRelaWithParent());
        } else {
            ss.addDimensionScope(PresetConstant.CURRENCY_DIM, _ctx.isCsl() ? _orgNode.getCslCurrency() : _orgNode.getEC());
            ss.addDimensionScope(PresetConstant.ENTITY_DIM, _ctx.isCsl() ? _orgNode.getRelaWithParent() : _orgNode.getNumber());
        }
    }


    /**
     * 计算PC数据
     * <pre>
     * 叶子节点：v(PC) = v(IRpt)
     * 非叶子节点：v(PC) = v(CS)
     * </pre>
     */
    @Deprecated
    protected void calculateCslRatio() {
        // For a leaf with dimension numbers E (entity) and P (process), the script becomes
        // run(SCOPE_4_AllInOne,"v('E@rela,P@PC')=v('E@number,P@IRpt')"), where rela is the
        // parent-relation member and number is the node number; a non-leaf reads CS instead of
        // IRpt.
        StringBuilder sb = new StringBuilder();
        PairList<String, String> left = buildLeft(
                new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "PC"),
                _orgNode.getRelaWithParent()
        );

        List<PairList<String, String>> right = buildRight(new PairList<String, String>()
                        .addPair(PresetConstant.PROCESS_DIM, _orgNode.isLeaf() ? "IRpt" : "CS"),
                _orgNode.getNumber());
        sb.append(wrapRunFunction(buildEquation(left, right))).append(';');
        executeTheRunScript(sb.toString());
    }

    /**
     * 计算贡献表
     * <pre>
     * v(CC) = v(EJE) + v(ARPT) + v(CADJ)
     * or
     * v(CC) = v(EJE) + v(PC) + v(ADJ)
     * </pre>
     */
    protected void calculateContribution() {
        // ARPT is stored first because, when the model has an ARPT member, CC is summed from it
        // below.
        calculateARpt();
        // A dynamically stored CC is not written; calculateARpt above has still run.
        if (MemberReader.isDynamicStorageType(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "CC")) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        String relaWithParent = _orgNode.getRelaWithParent();
        PairList<String, String> left = buildLeft(
                new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "CC"),
                relaWithParent
        );

        List<PairList<String, String>> combine = new ArrayList<>(3);
        // v(EJE)
        List<PairList<String, String>> eje = buildRight(new PairList<String, String>()
                        .addPair(PresetConstant.PROCESS_DIM, "EJE"),
                relaWithParent);
        combine.addAll(eje);

        // No ARPT member gives CC = EJE + PC + ADJ, otherwise CC = EJE + ARPT + CADJ; every term
        // uses the parent-relation entity, so only the process member differs.
        if (MemberReader.findMemberByPredicate(_ctx.getModel().number, PresetConstant.PROCESS_DIM, p -> "ARPT".equals(p.getNumber())) == null) {
            List<PairList<String, String>> pc = buildRight(new PairList<String, String>()
                            .addPair(PresetConstant.PROCESS_DIM, "PC"),
                    relaWithParent);
            List<PairList<String, String>> adj = buildRight(new PairList<String, String>()
                            .addPair(PresetConstant.PROCESS_DIM, "ADJ"),
                    relaWithParent);
            combine.addAll(pc);
            combine.addAll(adj);
        } else {
            List<PairList<String, String>> arpt = buildRight(new PairList<String, String>()
                            .addPair(PresetConstant.PROCESS_DIM, "ARPT"),
                    relaWithParent);
            List<PairList<String, String>> cadj = buildRight(new PairList<String, String>()
                            .addPair(PresetConstant.PROCESS_DIM, "CADJ"),
                    relaWithParent);
            combine.addAll(arpt);
            combine.addAll(cadj);
        }
        // Example: v('E@R,P@CC')=v('E@R,P@EJE')+v('E@R,P@ARPT')+v('E@R,P@CADJ') for relation
        // member R.
        sb.append(wrapRunFunction(buildEquation(left, combine))).append(';');
        executeTheRunScript(sb.toString());
    }

    /**
     * Rpt is aggregated only when it is stored and exists in the process dimension; the empty
     * callback adds no scope beyond the defaults.
     */
    protected void calculateRpt() {
        if (MemberReader.isDynamicStorageType(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "Rpt")) {
            return;
        }
        if (MemberReader.findMemberByPredicate(_ctx.getModel().number, PresetConstant.PROCESS_DIM, p -> "Rpt".equals(p.getNumber())) != null) {
            this.executeAggRule(PairList.newWithParam(PresetConstant.PROCESS_DIM, "Rpt"), ss -> {
            });
        }
    }

    /**
     * ARPT = ADJ at the parent-relation member plus Rpt at the node's own number; this is the only
     * equation here that mixes the two entity members.
     */
    private void calculateARpt() {
        if (MemberReader.isDynamicStorageType(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "ARPT")) {
            return;
        }
        if (MemberReader.findMemberByPredicate(_ctx.getModel().number, PresetConstant.PROCESS_DIM, p -> "ARPT".equals(p.getNumber())) != null) {
            String relaWithParent = _orgNode.getRelaWithParent();
            PairList<String, String> left = buildLeft(
                    new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "ARPT"),
                    relaWithParent
            );
            List<PairList<String, String>> adj = buildRight(new PairList<String, String>()
                            .addPair(PresetConstant.PROCESS_DIM, "ADJ"),
                    relaWithParent);
            List<PairList<String, String>> rpt = buildRight(new PairList<String, String>()
                            .addPair(PresetConstant.PROCESS_DIM, "Rpt"),
                    _orgNode.getNumber());
            List<PairList<String, String>> combine = new ArrayList<>(2);
            combine.addAll(adj);
            combine.addAll(rpt);
            executeTheRunScript(wrapRunFunction(buildEquation(left, combine)) + ';');
        }
    }


    /**
     * 生成权益抵销
     */
    protected void doGenInvElim(int genType, List<String> processes) {
        // Any failure is logged and collected, so the rest of the org's run continues.
        try {
            long unitId = (Long) _orgNode.getId();
            // A leaf generates under its parent unit; the leaf itself is then passed as the detail
            // entity with its entity currency.
            if (_orgNode.isLeaf()) {
                IDNumberTreeNode parent = MemberReader.findEntityMemberById(_ctx.getModel().number, unitId).getParent();
                unitId = parent.getId();
            }
            InvElimGenerateService service = new InvElimGenerateService((Long) _ctx.getModel().id, (Long) _ctx.getScenario().id,
                    (Long) _ctx.getFy().id, (Long) _ctx.getPeriod().id, unitId, _orgNode.getCslscheme(), true);
            service.sethandleElimTemplateType(genType);
            service.setSpecifiedProcess(processes);
            if (_orgNode.isLeaf()) {
                service.setDetailEntity(Pair.onePair((Long) _orgNode.getId(), _orgNode.getNumber()));
                service.setDetailEntityCurrency(Pair.onePair(MemberReader.findCurrencyMemberByNum(_ctx.getModel().number, _orgNode.getEC()).getId(), _orgNode.getEC()));
            }
            service.generate();
        } catch (Exception e) {
            logger.error(String.format("组织%s生成权益抵销发生异常：%s", _orgNode.getNumber(), e), e);
            // 记录异常到日志缓存 logCollector中
            this.collectLog(new RuntimeException(String.format(ResManager.loadKDString("组织%1$s生成权益抵销发生异常：%2$s", "AbstractCslExecuteService_0", "fi-bcm-business", new Object[0]),
                    _orgNode.getNumber(), e)));
        }
    }

    /**
     * 生成普通抵销底稿
     */
    protected void doGenCommonPaperTmp(int genType, List<String> processes) {
        try {
            AdjustOperationContext actx = new AdjustOperationContext(((Long)_ctx.getModel().id), (Long)_ctx.getScenario().id, (Long)_ctx.getFy().id, (Long)_ctx.getPeriod().id);
            AdjustBatchCreateCommonEntryOperation commonEntryOperation = new AdjustBatchCreateCommonEntryOperation(actx, (Long)_orgNode.getId());
            commonEntryOperation.setElimTemplateType(genType);
            // The process filter is applied only for template type 1; other types leave it unset.
            if (genType == 1) {
                commonEntryOperation.setSpecifiedProcess(processes);
            }
            commonEntryOperation.generate();
        } catch (Exception e) {
            this.logger.error(String.format("组织%s生成普通抵销底稿发生异常：%s", this._orgNode.getNumber(), e), e);
            this.collectLog(new RuntimeException(String.format(ResManager.loadKDString("组织%1$s生成普通抵销底稿发生异常：%2$s", "AbstractCslExecuteService_1", "fi-bcm-business", new Object[0]), this._orgNode.getNumber(), e)));
        }
    }

    /**
     * Runs as the current user for this org alone; unlike the other generators it does not catch
     * exceptions, so failures reach the caller.
     */
    protected void doGenIntrElim() {
        SimpleItem entity = SimpleItem.newOne(_orgNode.getId(), _orgNode.getNumber());
        IntrMergeHelper.generate4SmartMerge(UserServiceHelper.getCurrentUserId(), _ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod(), entity);
    }


    @Override
    protected void beforeExecuteService() {
        // The watch started here is reported by infoEnd at the end of the method.
        logger.startWatch();
        // Must run first: it writes status Z with a start time and clears the end time, and it
        // reloads status, which willExecByStatus reads in the steps below.
        updateMcStatus("Z", true);
        try {
            // Leaf: rules then conversion; non-leaf in a consolidation pass: conversion only;
            // non-leaf otherwise: extension-dimension conversion only. An exception stops the
            // remaining steps but is logged and collected.
            if (_orgNode.isLeaf()) {
                doCalcBizRule();
            }
            if (_orgNode.isLeaf() || _ctx.isCsl()) {
                doConvert();
            }
            if (!_orgNode.isLeaf() && !_ctx.isCsl()) {
                doExtDimensionDataConvert();
            }
        } catch (Exception e) {
            logger.error(e);
            collectLog(e);
        }
        logger.infoEnd(String.format("组织[%s]执行[beforeExecuteService]耗时", _orgNode.getNumber()));
    }

    protected void doCalcBizRule() {
        // Checks the EC flow and calculate statuses, then runs the EIRpt and ERAdj rule catalogs
        // in the entity currency.
        if (willExecByStatus(true, _ctx.isSkipEcRule())) {
            getBizRuleExecuteService().executeRule(Lists.newArrayList("EIRpt", "ERAdj"), _orgNode.getEC());
            logger.info(String.format("组织[%s]执行[报表计算]耗时", _orgNode.getNumber()));
        }
    }

    protected void doConvert() {
        // Checks the PC flow and convert statuses instead of the EC ones.
        if (willExecByStatus(false, _ctx.isSkipPcRule())) {
            executeConvert();
            logger.info(String.format("组织[%s]执行[报表折算]耗时", _orgNode.getNumber()));
        }
    }

    /**
     * 折算
     * 折算路径存在时，按照折算路径折算
     * 折算路径不存在时，执行IRpt、RAdj的业务规则
     */
    private void executeConvert() {
        // A node without a PC is the top node, and a node whose EC equals its PC has nothing to
        // convert.
        if (_orgNode.getPC() == null) {
            logger.info(String.format("组织[%s]顶级节点不折算", _orgNode.getNumber()));
            return;
        }
        if (_orgNode.getEC().equals(_orgNode.getPC())) {
            logger.info(String.format("组织[%s]相同币别不折算", _orgNode.getNumber()));
            return;
        }
        // The path is also stored on the context before conversion starts, so it is set even if
        // conversion fails.
        PairList<Long, String> cvtPaths = ConvertSchemeServiceHelper.getOrgConvertPath(_ctx.getModel().id, _ctx.getScenario().id,
                _ctx.getOrg().id, _ctx.getFy().id, Long.valueOf(_ctx.getPeriod().id.toString()));
        _ctx.setNowPaths(cvtPaths.toList());
        try {
            // With no configured path, the IRpt and RAdj rules are run in the PC currency instead
            // of a path conversion.
            if (CollectionUtils.isEmpty(cvtPaths.toList())) {
                getBizRuleExecuteService().executeRule(Arrays.asList("IRpt", "RAdj"), _orgNode.getPC());
            } else {
                Pair<Long, String> model = Pair.onePair(Long.valueOf(_ctx.getModel().id.toString()), _ctx.getModel().number);
                Pair<Long, String> entity = Pair.onePair(Long.valueOf(_ctx.getOrg().id.toString()), _ctx.getOrg().number);
                Pair<Long, String> fy = Pair.onePair(Long.valueOf(_ctx.getFy().id.toString()), _ctx.getFy().number);
                Pair<Long, String> period = Pair.onePair(Long.valueOf(_ctx.getPeriod().id.toString()), _ctx.getPeriod().number);
                Pair<Long, String> scenario = Pair.onePair(Long.valueOf(_ctx.getScenario().id.toString()), _ctx.getScenario().number);
                // When template ids are given, each template is converted separately and each
                // call's messages are appended; otherwise one call converts everything and honours
                // the force flag.
                if (CollectionUtils.isNotEmpty(_ctx.getTempids())) {
                    for (Long l : _ctx.getTempids()) {
                        long tmplId = l;
                        Set<String> msg = ConvertServiceHelper.convertByPath(tmplId, cvtPaths.toList(), model, entity, fy, period, scenario);
                        _ctx.appendErrorMsg(msg);
                    }
                } else {
                    Set<String> msg = ConvertServiceHelper.convertByPath(cvtPaths.toList(), model, entity, fy, period, scenario, false, _ctx.isForceExec());
                    _ctx.appendErrorMsg(msg);
                }
            }
        } catch (Exception e) {
            collectLog(e);
            logger.error(e.getMessage(), e);
        }
    }

    //-------------------- run 语句构建方法 start --------------------//

    protected String wrapRunFunction(String script) {
        // SCOPE_4_AllInOne 在 executeTheRunScript 中作为脚本参数传入
        return "run(SCOPE_4_AllInOne," + '\"' + script + '\"' + ")";
    }

    /**
     * Returns one term per org, in the order given.
     */
    protected List<PairList<String, String>> buildRight(PairList<String, String> vs, String... orgs) {
        return buildV(vs, orgs);
    }

    /**
     * Uses only the first org, so at least one must be passed or get(0) throws.
     */
    protected PairList<String, String> buildLeft(PairList<String, String> vs, String... orgs) {
        return buildV(vs, orgs).get(0);
    }

    /**
     * Each term starts with the entity pair, followed by the pairs of vs in their order; vs itself
     * is not changed.
     */
    protected List<PairList<String, String>> buildV(PairList<String, String> vs, String... orgs) {
        List<PairList<String, String>> pairs = new ArrayList<>(orgs.length);
        for (String org : orgs) {
            PairList<String, String> p = new PairList<>();
            p.addPair(PresetConstant.ENTITY_DIM, org);
            vs.forEach(e -> p.addPair(e.p1, e.p2));
            pairs.add(p);
        }
        return pairs;
    }

    /**
     * Each right term is followed by '+', and the last character is then removed; right must be
     * non-empty, otherwise the '=' is what gets removed.
     */
    protected String buildEquation(PairList<String, String> left, List<PairList<String, String>> right) {
        StringBuilder sb = new StringBuilder();
        sb.append(buildVParameter(left));
        sb.append('=');
        for (PairList<String, String> v : right) {
            sb.append(buildVParameter(v));
            sb.append('+');
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Example: pairs [(E,R),(P,CC)] give v('E@R,P@CC'); the trailing comma is dropped before the
     * closing quote.
     */
    private String buildVParameter(PairList<String, String> p) {
        StringBuilder sb = new StringBuilder();
        sb.append("v('");
        p.forEach(e -> sb.append(String.format("%s%s%s,", e.p1, "@", e.p2)));
        sb.deleteCharAt(sb.length() - 1);
        sb.append("')");
        return sb.toString();
    }

    /**
     * The key must match the name written by wrapRunFunction; the scope is rebuilt on every call.
     */
    protected void executeTheRunScript(String script) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("SCOPE_4_AllInOne", getFullScopeInfo());
        OlapServiceHelper.excuteScript(_ctx.getModel().number, script, params);
    }

    protected ScopeInfo getFullScopeInfo() {
        ScopeBuilder ss = genRunScriptScope();

        // One list is shared by every account scope, so each account scope further narrows what
        // the previous one left.
        List<String> mergeAccounts = MergeControlHelper.getMergeAccounts(_ctx.getModel().id);
        // The recorders serve as mutable flags inside the lambda and stay true only when no scope
        // exists for that dimension.
        Recorder<Boolean> accountRecorder = new Recorder<>(Boolean.TRUE);
        Recorder<Boolean> changeTypeRecorder = new Recorder<>(Boolean.TRUE);
        // 合并范围内维度成员和参与合并维度成员取交集
        ss.getScopes().forEach(scope -> {
            //如果合并范围内合并科目和组织的科目有交集，按交集计算
            if (scope.getDimNum().equals(PresetConstant.ACCOUNT_DIM)) {
                accountRecorder.setRecord(Boolean.FALSE);
                mergeAccounts.retainAll(Arrays.asList(scope.getScope()));
                scope.setScope(mergeAccounts.toArray(new String[0]));
            }
            if (scope.getDimNum().equals(PresetConstant.CHANGETYPE_DIM)) {
                changeTypeRecorder.setRecord(Boolean.FALSE);
                // Works on a copy so that retainAll leaves defaultHandleChangeTypes intact; for
                // defaults [A,B,C] and scope [B,D] the scope becomes [B].
                List<String> handleChangeTypes = Stream.of(defaultHandleChangeTypes).collect(Collectors.toCollection(ArrayList::new));
                handleChangeTypes.retainAll(Arrays.asList(scope.getScope()));
                scope.setScope(handleChangeTypes.toArray(new String[0]));
            }
        });
        // With no account scope from the subclass, all merge accounts become the account scope.
        if (accountRecorder.getRecord()) {
            ss.addDimensionScope(PresetConstant.ACCOUNT_DIM, mergeAccounts.toArray(new String[0]));
        }

        boolean isExistChangeType = MemberReader.isExistChangeTypeDimension(_ctx.getModel().number);
        // The default change types are added only when the model actually has a change-type
        // dimension.
        if (changeTypeRecorder.getRecord() && isExistChangeType) {
            ss.addDimensionScope(PresetConstant.CHANGETYPE_DIM, defaultHandleChangeTypes);
        }
        return ss.genScopeInfo();
    }

    protected abstract ScopeBuilder genRunScriptScope();
    //-------------------- run 语句构建方法 end --------------------//

    @Override
    protected void afterExecuteService() {
        logger.startWatch();
        // Currency data is derived only when execution is forced or the EC flow is not yet
        // submitted.
        if (_ctx.isForceExec() || !status.getFlow().isSubmit()) {
            try {
                // 如果本币和折算币别不相等，则根据路径生成本币和YTD的数据
                generateDataOfCurrPeriodOrYDT();
            } catch (Exception e) {
                logger.error(e);
                collectLog(e);
            }
        }
        try {
            // The skip check is run again here, and status C with an end time is written only if
            // the org was not skipped.
            if (!willSkipExecuteService()) {
                updateMcStatus("C", false);
            }
        } catch (Exception e) {
            logger.error("All_in_One updateStatus Exception.-" + _ctx.getOrg().number, e);
            collectLog(e);
        } finally {
            // In finally, so progress advances for leaves and consolidation passes even when the
            // status update fails.
            if (_orgNode.isLeaf() || _ctx.isCsl()) {
                ProgressCacheHelper.setProcess(_ctx.getProgressId(), _orgNode.isLeaf());
            }
        }
        // Only the entry context tears down progress tracking, the shutdown monitor and outline
        // caches, and then runs the data check when model parameter CM029 is on.
        if (_ctx.isEntryCtx()) {
            try {
                ProgressCacheHelper.removeProcess(_ctx.getProgressId());
                JVMShutdownHook.removeMonitorProgress(_ctx.getProgressId());
                MsServiceHelper.invalidateAllCurrOutlineCache(_ctx.getProgressId() + "");
                MsServiceHelper.invokeInvalidateOutlineCache(_ctx.getProgressId() + "");
                if (ConfigServiceHelper.getBoolParam(_ctx.getModel().getId(), "CM029")) {
                    checkUp();
                }
            } catch (Exception e) {
                logger.error(e);
                collectLog(e);
            }
        }
        logger.infoEnd(String.format("组织[%s]执行[afterExecuteService]耗时", _orgNode.getNumber()));
    }

    /**
     * The check starts only when no errors were collected and the process was not aborted; it runs
     * on a pool thread, so this method returns without waiting.
     */
    private void checkUp() {
        // 数据检查起一个线程后台线程，合并执行计算完成，立马关闭过程。
        if (logCollector.length() == 0
                && !AbortThreadHelper.isAbortMergerProcess(_ctx.getProgressId())) {

            // 检查过程和备注
            ThreadPoolService.runInThread(() -> {
                // The saved progress record's id is passed to the check so that its results attach
                // to that record.
                DynamicObject obj = MergeControlHelper.saveCheckUpProgressInfo(_ctx);
                MergeControlHelper.checkUpChk(true, "0", _ctx.getModel(),
                        _ctx.getOrg(), _ctx.getFy(),
                        _ctx.getPeriod(), _ctx.getScenario(), obj.getLong("id"), OperationLogUtil.buildLogInfo());
            });

        }
    }

    private void generateDataOfCurrPeriodOrYDT() {
        // When the currencies differ and a PC exists, each path pair gets its own call and an
        // empty path does nothing; otherwise, including a top node with no PC, one call uses the
        // EC with a null id.
        if (!_orgNode.getEC().equals(_orgNode.getPC()) && _orgNode.getPC() != null) {
            // 如果非相同币别，根据路径生成本币和YTD的数据
            PairList<Long, String> cvtPath = ConvertSchemeServiceHelper.getOrgConvertPath(_ctx.getModel().id,
                    _ctx.getScenario().id, _ctx.getOrg().id, _ctx.getFy().id, Long.valueOf(_ctx.getPeriod().id.toString()));
            if (cvtPath.toList().isEmpty()) {
                return;
            }
            cvtPath.forEach(p -> ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(
                    trans2Pair(_ctx.getModel()),
                    trans2Pair(_ctx.getOrg()),
                    trans2Pair(_ctx.getFy()),
                    trans2Pair(_ctx.getPeriod()),
                    trans2Pair(_ctx.getScenario()),
                    Pair.onePair(p.p1, p.p2),
                    false));
        } else {
            ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(
                    trans2Pair(_ctx.getModel()),
                    trans2Pair(_ctx.getOrg()),
                    trans2Pair(_ctx.getFy()),
                    trans2Pair(_ctx.getPeriod()),
                    trans2Pair(_ctx.getScenario()),
                    Pair.onePair((Long) null, _orgNode.getEC()),
                    false);
        }
    }

    private Pair<Long, String> trans2Pair(SimpleItem item) {
        // The id is converted through its string form, so it must print as a whole number.
        return Pair.onePair(Long.valueOf(item.id.toString()), item.number);
    }


    /**
     * The EC row is updated whenever present, and the PC row only when EC and PC differ; both are
     * saved in one batch, and nothing is saved if neither exists.
     */
    private void updateMcStatus(String status, boolean isBegin) {
        MergeData mergeData = getMergeData();
        // Refreshes the inherited status, which the later skip and execute checks read.
        this.status = mergeData.getMergeStatus();
        DynamicObject ecData = mergeData.getEcData();
        DynamicObject pcData = mergeData.getPcData();
        List<DynamicObject> dynList = new ArrayList<>();
        if (ecData != null) {
            ecData.set("calculatestatus", status);
            if (isBegin) {
                ecData.set("begintime", TimeServiceHelper.now());
                ecData.set("endtime", null);
            } else {
                ecData.set("endtime", TimeServiceHelper.now());
            }
            ecData.set("progressid", _ctx.getProgressId());
            dynList.add(ecData);
        }
        if (pcData != null && !Objects.equals(_orgNode.getEC(), _orgNode.getPC())) {
            pcData.set("calculatestatus", status);
            if (isBegin) {
                pcData.set("begintime", TimeServiceHelper.now());
                pcData.set("endtime", null);
            } else {
                pcData.set("endtime", TimeServiceHelper.now());
            }
            pcData.set("progressid", _ctx.getProgressId());
            dynList.add(pcData);
        }
        if (!dynList.isEmpty()) {
            SaveServiceHelper.update(dynList.toArray(new DynamicObject[0]));
        }
    }

    protected PairList<String, String> getAggDims(String modelnum) {
        // The process member added is always EJE for leaves; non-leaves get EJE in a consolidation
        // pass and CT otherwise.
        PairList<String, String> aggDims = getNormalAggDims(true, modelnum);
        if (_orgNode.isLeaf()) {
            aggDims.addPair(PresetConstant.PROCESS_DIM, "EJE");
        } else {
            aggDims.addPair(PresetConstant.PROCESS_DIM, _ctx.isCsl() ? "EJE" : "CT");
        }
        return aggDims;
    }

    @Override
    protected OrgNode getOrgNode() {
        return _orgNode;
    }

    protected void executeAjdBizRule() {
        // Runs the ADJ catalog in the entity currency across the parent-relation pairs of the
        // node's merge children.
        executeMultiOrgBizRule(Collections.singletonList("ADJ"), _orgNode.getEC(), _orgNode.getMergeChildrenRelaWithParentPair());
    }

    /**
     * 执行抵销类目录的业务规则
     */
    protected void executeElimBizRule() {
        List<String> elimCatalogList;
        // Models identified as CM02 use the EJE catalog only; other models use the five
        // elimination catalogs, run in the PC currency.
        if (DimensionServiceHelper.isCM02Model((Long) _ctx.getModel().id)) {
            elimCatalogList = Collections.singletonList("EJE");
        } else {
            elimCatalogList = Arrays.asList("EICA", "EIT", "EOE", "ECF", "EOther");
        }
        executeBizRule(elimCatalogList, _orgNode.getPC());
    }

    /**
     * Returns false when the flow is not needed, true when both flow and calculation are needed,
     * and otherwise the negation of isSkipExec; for example, EC with flow needed, calculation not
     * needed and skip set gives false.
     */
    protected boolean willExecByStatus(boolean isEC, boolean isSkipExec) {
        boolean isFlowNeed;
        boolean isCalcNeed;
        if (isEC) {
            isFlowNeed = status.getFlow().isNeeded();
            isCalcNeed = status.getCalculate().isNeeded();
        } else {
            isFlowNeed = status.getPcFlow().isNeeded();
            isCalcNeed = status.getConvert().isNeeded();
        }
        if (isFlowNeed) {
            if (isCalcNeed) {
                return true;
            } else {
                return !isSkipExec;
            }
        } else {
            logger.info(String.format("组织[%s] 流程状态不为处理中，跳过执行[报表计算]", _orgNode.getNumber()));
            return false;
        }
    }

    private void doExtDimensionDataConvert() {
        // 做扩展维度数据修复折算
        if (isExistExtDimension) {
            try {
                Pair<Long, String> model = Pair.onePair(LongUtil.toLong(_ctx.getModel().id), _ctx.getModel().number);
                Pair<Long, String> entity = Pair.onePair(LongUtil.toLong(_ctx.getOrg().id), _ctx.getOrg().number);
                Pair<Long, String> scene = Pair.onePair(LongUtil.toLong(_ctx.getScenario().id), _ctx.getScenario().number);
                Pair<Long, String> fy = Pair.onePair(LongUtil.toLong(_ctx.getFy().id), _ctx.getFy().number);
                Pair<Long, String> period = Pair.onePair(LongUtil.toLong(_ctx.getPeriod().id), _ctx.getPeriod().number);
                PairList<Long, String> cvtPath = new PairList<>();
                // The path is built from the current org's own currency member, loaded from the
                // cached currency tree, rather than from a configured conversion path.
                IDNumberTreeNode currentOrg = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(_ctx.getModel().id), _ctx.getOrg().getId());
                DynamicObject currencyEC = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", new QFBuilder().add("model", "=", model.p1).add("number", "=", currentOrg.getCurrency()).toArray());
                cvtPath.addPair(currencyEC.getLong("id"), currencyEC.getString("number"));
                cvtPath.addPair(currencyEC.getLong("id"), currencyEC.getString("number"));
                if (!cvtPath.toList().isEmpty()) {
                    List<Pair<Long, String>> cvtPaths = cvtPath.toList();
                    // The page dimensions are built once and shared by every enabled extension
                    // model.
                    Map<String, String[]> map = ExtConvertServiceHelper.buildPageDims(cvtPaths, entity, fy, period, scene);
                    QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(_ctx.getModel().id))
                            .and("enable", "=", Character.valueOf('1'));
                    // Only enabled extension models of this model are loaded, along with their
                    // group numbers.
                    DynamicObject[] allEnableDataModel = BusinessDataServiceHelper.load("bcm_extendsmodel", "id,number,extendsgroup.number", qFilter.toArray());
                    if (allEnableDataModel != null && allEnableDataModel.length > 0) {
                        List<ConvertExtParam> params = new ArrayList<>(16);
                        for (DynamicObject extModel : allEnableDataModel) {
                            ConvertExtParam param = ExtConvertServiceHelper.getConvertExtParam(cvtPaths, map, extModel.getString("extendsgroup.number"), extModel.getString("number"), model, entity, fy, period, scene, true);
                            // Models for which no parameter can be built are left out of the
                            // conversion.
                            if (param != null) {
                                params.add(param);
                            }
                        }
                        ExtConvertServiceHelper.convertByPathOfExtendModel(params);
                    }
                }
            } catch (Exception e) {
                logger.error(String.format("组织[%s]拓展维折算异常:", _orgNode.getNumber()), e);
                collectLog(e);
            }
        }
    }
}
