/*
 * Runs the consolidation steps for one organization node, choosing them by the node's merge source
 * type and the model type. doExecuteService is the entry point and returns early while the flow is
 * submitted or the period is archived. In the consolidation-currency branch it runs only
 * adjustment, elimination and contribution rules. Otherwise it handles investment changes, runs
 * doElim under a distributed lock, then doSum, doCsl and the calculation rules. In both branches
 * dealCwpText finishes the run. All steps read the inherited _ctx, _orgNode, status and logger, so
 * the node and context must be fully set up before execution.
 */
package kd.fi.bcm.business.allinone.service.csl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.script.MultiDimAggCommandBuilder;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.InvChangeHandleServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.encrypt.Encrypt;
import kd.fi.bcm.common.encrypt.EncryptFactory;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;

/**
 * desc: 按照配置的合并数据来源的不同进行合并处理
 */
public class UnitOrgCslExecuteService extends AbstractCslExecuteService {


    /**
     * The node passed here supplies the number, EC currency, merge type and child lists that every
     * script and rule built in this class is scoped to.
     */
    public UnitOrgCslExecuteService(OrgNode _orgNode) {
        super(_orgNode);
    }

    @Override
    protected void doExecuteService() {
        // A submitted flow or an archived state freezes the data, so this return also skips
        // dealCwpText at the end of the method.
        if (status.getFlow().isSubmit() || status.getArchive().isArchive())
            return;
        logger.startWatch();
        if (_ctx.isCsl()) {
            // Nodes flagged to skip merge leave before any rule runs, which also skips
            // dealCwpText.
            if (_orgNode.isSkipMerge()) return;
            // 执行调整和抵消分录规则
            executeAjdBizRule();
            executeElimBizRule();
            // 计算贡献值
            calculateContribution();
        } else {
            // isProcessing is true only when the calculate status is processing and the progressid
            // stored in the EC merge data equals this context's progress id. For example, a stored
            // 42 and a context id of 42 means a calculation under the same progress is already
            // running.
            boolean isProcessing = status.getCalculate().isProcessing() && _ctx.getProgressId() == getMergeData().getEcData().getLong("progressid");
            // Without force execution, a successful calculation or a matching in-progress one
            // stops here. A successful flow stops the run even when force is set.
            if ((!_ctx.isForceExec() && (status.getCalculate().isSuccess() || isProcessing)) || status.getFlow().isSuccess())
                return;

            // 处理投资变动事项
            InvChangeHandleServiceHelper.handleAfterMerge(_ctx);
            // The lock key is the encoded path of the model, scenario, year, period and org
            // numbers. Runs for the same org and period contend for one key, while other orgs use
            // different keys.
            Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");
            String encryptKey = encrypt.ecode(String.format("/UnitOrgCslExecuteService/%s/%s/%s/%s/%s",
                    _ctx.getModel().getNumber(), _ctx.getScenario().getNumber(),
                    _ctx.getFy().getNumber(), _ctx.getPeriod().getNumber(), _orgNode.getNumber()));
            try (DLock lock = DLock.create(encryptKey)) {
                try {
                    // tryLock gets 10*60*60 = 36000. When it returns false, doElim is skipped for
                    // this run, but doSum, doCsl and the rules below still execute.
                    if (lock.tryLock(10 * 60 * 60)) {
                        doElim();
                    }
                } finally {
                    // Unlocking in finally releases the key even when doElim throws, before
                    // try-with-resources closes the lock object.
                    lock.unlock();
                }
            }

            // Summation follows elimination so the children's process data is complete first.
            // doCsl then reads the SRPT that executeSumCommand fills, so the sum must come before
            // the formula step.
            doSum();
            // 执行公式规则
            doCsl();
            doExecuteCsRptRule();
        }

        // Runs after both branches, so CWP text is copied to ATTotal once the numeric results are
        // written.
        dealCwpText();
        logger.infoEnd(String.format("组织[%s]执行[doExecuteService]耗时", _orgNode.getNumber()));
    }

    /**
     * 按流程执行抵消
     */
    private void doElim() {
        // The report calculation runs before any elimination is generated, so later stages work on
        // computed report values.
        calculateRpt();
        // Each inner list is one stage. Stages are processed in order, and each stage's processes
        // are passed to the generators and multi-org rules.
        List<List<String>> elimProcess = getUnitGenInvElimProcesses((Long) _ctx.getModel().id);
        // An AtomicBoolean is used because the lambda below cannot reassign a local variable. It
        // limits doGenInvSheet to one call per doElim even though several stages pass through this
        // block.
        AtomicBoolean genPaperFlag = new AtomicBoolean(false);

        // Intercompany eliminations are generated once, before the stage loop, rather than per
        // stage.
        if (!_ctx.isSkipIntrElim()) {
            doGenIntrElim();
        }

        // For a non-CM02 model the stages run as ADJ, CADJ, then EJE/EICA/EIT/EOE/ECF/EOther, then
        // CCADJ, then DADJ/DEJE.
        elimProcess.forEach(p -> {
            if (!_ctx.isSkipGenCommPaperElim()) {
                // 生成通用底稿抵消分录
                doGenCommonPaperTmp(1, p);
            }

            // When investment elimination is enabled, the paper is generated in the first stage to
            // reach here (the ADJ stage) and its entries are generated in every stage.
            if (!_ctx.isSkipGenInvElim()) {
                // 生成按流程和管控要素（投资）抵消分录
                doGenInvElim(1, p);
                // 生成抵消底稿
                if (!genPaperFlag.get()) {
                    doGenInvSheet();
                    genPaperFlag.set(true);
                }
                // 抵消底稿分录
                doGenInvSheetElim(p);
            }
            // 对账
            if (p.contains("EJE") && !_ctx.isSkipCheck()) {
                // Checking runs only in the stage whose list contains EJE, after that stage's
                // paper and investment eliminations, and before its multi-org rules.
                doChecking();
            }
            // Multi-org business rules run once per stage with the node's EC and its merge
            // children paired with the parent, after that stage's generated entries.
            executeMultiOrgBizRule(p, _orgNode.getEC(), _orgNode.getMergeChildrenRelaWithParentPair());
        });

        // 汇总下级EJE
        if (!DimensionServiceHelper.isCM02Model((Long) _ctx.getModel().id)) {
            // CM02 models skip this aggregation of children's EJE into the node.
            doCalcEJE();
        }
    }

    /**
     * Builds a new list on each call, with five stages for both model types. Only the third stage
     * differs: CM02 has EJE alone, other models have EJE plus five investment processes. The inner
     * lists are immutable or fixed-size, so callers must not add to them.
     */
    public static List<List<String>> getUnitGenInvElimProcesses(long modelId) {
        // 抵消流程顺序
        List<List<String>> elimProcess = new ArrayList<>(4);
        elimProcess.add(Collections.singletonList("ADJ"));
        elimProcess.add(Collections.singletonList("CADJ"));
        if (DimensionServiceHelper.isCM02Model(modelId)) {
            elimProcess.add(Collections.singletonList("EJE"));
        } else {
            // 生成投资抵消
            elimProcess.add(Arrays.asList("EJE", "EICA", "EIT", "EOE", "ECF", "EOther"));
        }
        elimProcess.add(Collections.singletonList("CCADJ"));
        // 手工调整和抵消
        elimProcess.add(Arrays.asList("DADJ", "DEJE"));
        return elimProcess;
    }

    // 按下级组织汇总EJE抵消数据
    private void doCalcEJE(){
        // Aggregates the EJE process only. The scope below limits it to the node's EC currency and
        // to its children expressed relative to the parent.
        PairList<String, String> aggList = new PairList<>();
        aggList.addPair(PresetConstant.PROCESS_DIM,"EJE");
        executeAggRule(aggList, ss -> {
            ss.addDimensionScope(PresetConstant.CURRENCY_DIM,_orgNode.getEC());
            ss.addDimensionScope(PresetConstant.ENTITY_DIM,_orgNode.getChidrenRelaWithParent());
        });
    }

    /**
     * Reconciles the node for the context's model, scenario, year and period. Failures are logged
     * and collected but not rethrown, so the remaining elimination stages continue.
     */
    protected void doChecking() {
        logger.startWatch();
        try {
            // The node id is converted through its string form to Long. The currency pair uses id
            // 0 with the EC number.
            CheckServiceHelper.check(AllInOneUtils.transformDo(_ctx.getModel()),
                    AllInOneUtils.transformDo(_ctx.getScenario()),
                    AllInOneUtils.transformDo(_ctx.getFy()),
                    AllInOneUtils.transformDo(_ctx.getPeriod()),
                    Pair.onePair(Long.valueOf(_orgNode.getId().toString()), _orgNode.getNumber()),
                    Pair.onePair(0L, _orgNode.getEC()));
        } catch (Exception e) {
            String errmsg = String.format(ResManager.loadKDString("组织%1$s对账发生异常:%2$s","UnitOrgCslExecuteService_1","fi-bcm-business",new Object[0]), _orgNode.getNumber(), e);
            logger.error(errmsg, e);
            // A KDBizException with error code inner_chk_100 is only logged. Every other exception
            // is also added to the collected log.
            if (e instanceof KDBizException) {
                String code = ((KDBizException) e).getErrorCode().getCode();
                if (!"inner_chk_100".equals(code)) {
                    collectLog(new RuntimeException(errmsg));
                }
            } else {
                collectLog(new RuntimeException(errmsg));
            }
        }
        // Elapsed time is logged whether or not checking failed.
        logger.info(String.format("组织%s对账耗时-->", _orgNode.getNumber()));
    }

    /**
     * The consolidation step consists only of running the IRpt formula built from the node's merge
     * source type.
     */
    protected void doCsl() {
        doCslRpt();
    }

    private void doCslRpt(){
        executeTheRunScript(buildCslScript());
    }

    protected void doSum() {
        //未启用抵消的情况
        if (_orgNode.getMergeType() == MergeDataSourceEnum.CSTE) {
            // A CSTE node runs only the CSTE rule in its EC and writes none of the S* summary
            // processes.
            executeBizRule("CSTE", _orgNode.getEC());
            return;
        }

        // 找到没有跳过汇总的子单位
        String[] chidrenNums = _orgNode.getNoSkipAggOprtChidrenNums();
        // With at least one child that does not skip aggregation, manual DEJE and DADJ rules run
        // first. The children's processes are then rolled up into the node's S* processes.
        if (chidrenNums.length > 0) {
            // 执行手工抵消和调整
            executeBizRule(Arrays.asList("DEJE", "DADJ"), _orgNode.getEC());
            StringBuilder script = new StringBuilder();

            // Each builder returns statements already terminated by ';'. The SCADJ and SCCADJ
            // builders may return an empty string, which drops them from the combined script.
            script.append(buildEliminationScript());
            script.append(buildAdjustScript());
            script.append(buildSCADJScript());
            script.append(buildSCCADJScript());

            executeTheRunScript(script.toString());
            // SRPT is filled by a separate aggregation command (children into the node, Rpt into
            // SRPT), not by the script above.
            executeSumCommand();
        } else {
            // 没有参与汇总的下级时，将汇总类流程的数据置空
            RunScriptBuilder runs = new RunScriptBuilder(_ctx.getModel().number);
            List<String> processes = new ArrayList<>(6);
            // A CM02 model clears 5 processes (SEJE plus the four shared ones), and any other
            // model clears 9.
            if (DimensionServiceHelper.isCM02Model((Long) _ctx.getModel().id)) {
                processes.add("SEJE");
            } else {
                processes.add("SECF");
                processes.add("SEIC");
                processes.add("SEIT");
                processes.add("SEOE");
                processes.add("SEOther");
            }

            processes.add("SADJ");
            processes.add("SCADJ");
            processes.add("SCCADJ");
            processes.add("SRPT");

            processes.forEach(p -> buildEqualsNullRunScript(runs, p));
            // The null assignments are limited by the same full-scope filters used for the sum
            // command.
            getFullScopeInfo().getFilters().forEach(f -> runs.addDimensionScope(f.getName(), f.getValues().toArray(new String[0])));
            runs.runScript();
        }
    }

    /**
     * Appends one statement of the form V(process, node entity) = null and closes it, so each call
     * adds a separate expression to runs.
     */
    private void buildEqualsNullRunScript(RunScriptBuilder runs, String process) {
        runs.appendV(new PairList<String, String>()
                .addPair(PresetConstant.PROCESS_DIM, process)
                .addPair(PresetConstant.ENTITY_DIM, _orgNode.getNumber()));
        runs.appendEqualSign();
        runs.appendStr("null");
        runs.endRunExpress();
    }

    /**
     * Runs manual DADJ and DEJE rules in the node's EC, except for CSTE nodes, which have no
     * elimination.
     */
    private void doExecuteUnitAdjAndElimRule() {
        //未启用抵消的情况
        if (_orgNode.getMergeType() == MergeDataSourceEnum.CSTE) {
            return;
        }
        executeBizRule(Arrays.asList("DADJ", "DEJE"), _orgNode.getEC());
    }

    /**
     * 运行计算公式规则
     */
    private void doExecuteCsRptRule() {
        // Runs the calculation business rules after the IRpt formula has been executed.
        doCalcBizRule();
    }

    /**
     * 使用当前组织的需要合并的数据来源配置生成合并结果的公式，执行计算
     */
    private String buildCslScript() {

        StringBuilder sb = new StringBuilder();

        // The target is the node's IRpt, narrowed to the EntityInput audit trail when the model
        // has that dimension.
        PairList<String, String> dimpairList = new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "IRpt");
        if (MemberReader.isExistAuditTrailDimension(_ctx.getModel().getNumber())) {
            dimpairList.addPair(PresetConstant.AUDITTRIAL_DIM, "EntityInput");
        }
        PairList<String, String> left = buildLeft(dimpairList, _orgNode.getNumber());

        List<PairList<String, String>> rightList = new ArrayList<>(10);

        MergeDataSourceEnum mergeType = _orgNode.getMergeType();

        Pair<String, String> atPair = Pair.onePair(PresetConstant.AUDITTRIAL_DIM, "ATTotal");
        // The merge type decides which processes of the same node feed IRpt. For example, SIRpt
        // gives IRpt from SRPT, ADJT and EJET.
        switch (mergeType) {
            case SIRpt:
                PairList<String, String> tempPair1 = new PairList<>();
                PairList<String, String> tempPair2 = new PairList<>();
                PairList<String, String> tempPair3 = new PairList<>();
                tempPair1.addPair(PresetConstant.PROCESS_DIM, "SRPT");
                tempPair2.addPair(PresetConstant.PROCESS_DIM, "ADJT");
                tempPair3.addPair(PresetConstant.PROCESS_DIM, "EJET");

                // The source terms read the ATTotal audit trail, while the target writes
                // EntityInput.
                if (MemberReader.isExistAuditTrailDimension(_ctx.getModel().getNumber())) {
                    tempPair1.add(atPair);
                    tempPair2.add(atPair);
                    tempPair3.add(atPair);
                }

                rightList.add(buildLeft(tempPair1, _orgNode.getNumber()));
                rightList.add(buildLeft(tempPair2, _orgNode.getNumber()));
                rightList.add(buildLeft(tempPair3, _orgNode.getNumber()));
                break;
            // CSTESIRpt uses the three SIRpt sources plus CSTE, giving four terms.
            case CSTESIRpt:
                PairList<String, String> tempPair4 = new PairList<>();
                PairList<String, String> tempPair5 = new PairList<>();
                PairList<String, String> tempPair6 = new PairList<>();
                PairList<String, String> tempPair7 = new PairList<>();

                tempPair4.addPair(PresetConstant.PROCESS_DIM, "CSTE");
                tempPair5.addPair(PresetConstant.PROCESS_DIM, "SRPT");
                tempPair6.addPair(PresetConstant.PROCESS_DIM, "ADJT");
                tempPair7.addPair(PresetConstant.PROCESS_DIM, "EJET");

                if (MemberReader.isExistAuditTrailDimension(_ctx.getModel().getNumber())) {
                    tempPair4.add(atPair);
                    tempPair5.add(atPair);
                    tempPair6.add(atPair);
                    tempPair7.add(atPair);
                }

                rightList.add(buildLeft(tempPair4, _orgNode.getNumber()));
                rightList.add(buildLeft(tempPair5, _orgNode.getNumber()));
                rightList.add(buildLeft(tempPair6, _orgNode.getNumber()));
                rightList.add(buildLeft(tempPair7, _orgNode.getNumber()));
                break;

            // CSTE takes IRpt from the CSTE process alone.
            case CSTE:
                PairList<String, String> tempPair8 = new PairList<>();
                tempPair8.addPair(PresetConstant.PROCESS_DIM, "CSTE");
                if (MemberReader.isExistAuditTrailDimension(_ctx.getModel().getNumber())) {
                    tempPair8.add(atPair);
                }
                rightList.add(buildLeft(tempPair8, _orgNode.getNumber()));
                break;
            default:
                // Any other merge type aborts the formula step with an exception naming the type.
                throw new KDBizException("Invalidata MergeType:" + mergeType);
        }

        // All terms form one run-wrapped equation ended by ';'.
        sb.append(wrapRunFunction(buildEquation(left, rightList))).append(';');
        return sb.toString();
    }

    /**
     * 构建将下级IRpt汇总到当前组织SRPT的脚本
     *
     * @return 计算脚本
     */
    protected String buildSumScript() {
        // Builds SRPT of the node from the IRpt of each non-skipped child, using plain child
        // numbers rather than numbers relative to the parent.
        StringBuilder sb = new StringBuilder();
        PairList<String, String> left = buildLeft(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "SRPT"), _orgNode.getNumber());
        List<PairList<String, String>> irpt = buildRight(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "IRpt"), _orgNode.getNoSkipAggOprtChidrenNums());
        List<PairList<String, String>> right = new ArrayList<>(10);
        right.addAll(irpt);
        sb.append(wrapRunFunction(buildEquation(left, right))).append(';');
        return sb.toString();
    }

    /**
     * 构造汇总公式
     */
    private void executeSumCommand() {
        // The first axis sums the node entity from its non-skipped children. The second maps the
        // Rpt process into SRPT, so the command writes the children's Rpt totals into the node's
        // SRPT.
        MultiDimAggCommandBuilder builder = new MultiDimAggCommandBuilder(_ctx.getModel().getNumber());
        builder.builtAggAxis().setMainDimensionName(PresetConstant.ENTITY_DIM)
                .setLeftAggExpressionItem(_orgNode.getNumber())
                .setRightAggExpressionItemsByDefaultAddOprt(_orgNode.getNoSkipAggOprtChidrenNums()).endBuilt();
        builder.builtAggAxis().setMainDimensionName(PresetConstant.PROCESS_DIM).setLeftAggExpressionItem("SRPT")
                .setRightAggExpressionItemsByDefaultAddOprt("Rpt")
                .endBuilt();
        // The filters are copied into a new list before they are handed to the builder.
        builder.builtFilter().setDimensionFilter(new ArrayList<DimensionFilterItem>(getFullScopeInfo().getFilters())).endBuilt();
        builder.postCommand();
    }

    /**
     * 调整分录汇总脚本构建
     *
     * @return
     */
    private String buildAdjustScript() {
        StringBuilder sb = new StringBuilder();
        // SADJ of the node is built from the ADJ process of each non-skipped child, with each
        // child referenced relative to its parent.
        PairList<String, String> left = buildLeft(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "SADJ"), _orgNode.getNumber());
        List<PairList<String, String>> right = buildRight(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "ADJ"), _orgNode.getNoSkipAggOprtChildrenRelaWithParent());
        sb.append(wrapRunFunction(buildEquation(left, right))).append(';');
        return sb.toString();
    }

    /**
     * SCADJ is filled from the children's CADJ, but only when the model defines an SCADJ process
     * member. Otherwise the empty string adds nothing to doSum's script.
     */
    private String buildSCADJScript() {
        // 模型没有SCADJ成员时不生成脚本
        if (MemberReader.findMemberByPredicate(_ctx.getModel().getNumber(),
                PresetConstant.PROCESS_DIM, p -> "SCADJ".equals(p.getNumber())) == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        PairList<String, String> left = buildLeft(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "SCADJ"), _orgNode.getNumber());
        List<PairList<String, String>> right = buildRight(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "CADJ"), _orgNode.getNoSkipAggOprtChildrenRelaWithParent());
        sb.append(wrapRunFunction(buildEquation(left, right))).append(';');
        return sb.toString();
    }

    /**
     * SCCADJ is filled from the children's CCADJ, with the same existence check on the SCCADJ
     * member.
     */
    private String buildSCCADJScript() {
        // 模型没有SCCADJ成员时不生成脚本
        if (MemberReader.findMemberByPredicate(_ctx.getModel().getNumber(),
                PresetConstant.PROCESS_DIM, p -> "SCCADJ".equals(p.getNumber())) == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        PairList<String, String> left = buildLeft(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "SCCADJ"), _orgNode.getNumber());
        List<PairList<String, String>> right = buildRight(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "CCADJ"), _orgNode.getNoSkipAggOprtChildrenRelaWithParent());
        sb.append(wrapRunFunction(buildEquation(left, right))).append(';');
        return sb.toString();
    }

    /**
     * 抵消分录汇总脚本构建
     *
     * @return
     */
    private String buildEliminationScript() {
        // Each statement rolls up one child elimination process into its summary process. For a
        // non-CM02 model that means ECF to SECF, EICA to SEIC, EIT to SEIT, EOE to SEOE and EOther
        // to SEOther, giving five statements.
        StringBuilder sb = new StringBuilder();
        // CM02模型只汇总EJE，其他模型分别汇总EICA,EIT,EOE,ECF,EOther抵消分录
        if (DimensionServiceHelper.isCM02Model((Long) _ctx.getModel().id)) {
            PairList<String, String> left = buildLeft(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "SEJE"), _orgNode.getNumber());
            List<PairList<String, String>> right = buildRight(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "EJE"), _orgNode.getNoSkipAggOprtChildrenRelaWithParent());
            sb.append(wrapRunFunction(buildEquation(left, right))).append(';');
        } else {
            PairList<String, String> left1 = buildLeft(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "SECF"), _orgNode.getNumber());
            List<PairList<String, String>> right1 = buildRight(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "ECF"), _orgNode.getNoSkipAggOprtChildrenRelaWithParent());
            sb.append(wrapRunFunction(buildEquation(left1, right1))).append(';');

            PairList<String, String> left2 = buildLeft(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "SEIC"), _orgNode.getNumber());
            List<PairList<String, String>> right2 = buildRight(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "EICA"), _orgNode.getNoSkipAggOprtChildrenRelaWithParent());
            sb.append(wrapRunFunction(buildEquation(left2, right2))).append(';');

            PairList<String, String> left3 = buildLeft(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "SEIT"), _orgNode.getNumber());
            List<PairList<String, String>> right3 = buildRight(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "EIT"), _orgNode.getNoSkipAggOprtChildrenRelaWithParent());
            sb.append(wrapRunFunction(buildEquation(left3, right3))).append(';');

            PairList<String, String> left4 = buildLeft(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "SEOE"), _orgNode.getNumber());
            List<PairList<String, String>> right4 = buildRight(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "EOE"), _orgNode.getNoSkipAggOprtChildrenRelaWithParent());
            sb.append(wrapRunFunction(buildEquation(left4, right4))).append(';');

            PairList<String, String> left5 = buildLeft(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "SEOther"), _orgNode.getNumber());
            List<PairList<String, String>> right5 = buildRight(new PairList<String, String>().addPair(PresetConstant.PROCESS_DIM, "EOther"), _orgNode.getNoSkipAggOprtChildrenRelaWithParent());
            sb.append(wrapRunFunction(buildEquation(left5, right5))).append(';');
        }
        return sb.toString();

    }

    @Override
    protected ScopeBuilder genRunScriptScope() {
        // Every script is limited to the context's year, period and scenario.
        ScopeBuilder ss = new ScopeBuilder();
        ss.addDimensionScope(PresetConstant.FY_DIM, _ctx.getFy().getNumber());
        ss.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getPeriod().getNumber());
        ss.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenario().getNumber());

        // The currency is the node's consolidation currency in the consolidation branch and its EC
        // otherwise.
        ss.addDimensionScope(PresetConstant.CURRENCY_DIM, _ctx.isCsl() ? _orgNode.getCslCurrency() : _orgNode.getEC());
        // 从报表发起的合并，按报表的范围限定
        if (_ctx.isFromRpt()) {
            // For merges started from a report, each key of the temporary scope is added as a
            // dimension with its values. The keys are expected to be dimension numbers.
            for (Object k : _ctx.getTmpscope().keySet()) {
                ss.addDimensionScope((String) k, _ctx.getTmpscope().get(k).toArray(new String[0]));
            }
        }
        return ss;
    }

    /**
     * 将IRpt下审计线索为CWP的文本数据写入ATTotal
     */
    private void dealCwpText() {
        // Models without a CWP audit trail member have no such text to copy.
        if (!MemberReader.isExistMember(_ctx.getModel().getNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), "CWP")) {
            return;
        }
        // These six dimensions are fixed by the filters and the save, so they are removed from the
        // key dimensions further below.
        List<String> fixDim = Arrays.asList(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
        // The query reads the money field of the context org's IRpt data under the CWP audit trail
        // for the current scenario, year and period.
        SQLBuilder sql = new SQLBuilder(_ctx.getModel().getNumber());
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.addFilter(DimTypesEnum.SCENARIO.getNumber(), _ctx.getScenario().getNumber());
        sql.addFilter(DimTypesEnum.YEAR.getNumber(), _ctx.getFy().getNumber());
        sql.addFilter(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().getNumber());
        sql.addFilter(DimTypesEnum.ENTITY.getNumber(), _ctx.getOrg().getNumber());
        sql.addFilter(DimTypesEnum.PROCESS.getNumber(), "IRpt");
        sql.addFilter(DimTypesEnum.AUDITTRIAL.getNumber(), "CWP");

        // Every dimension is selected so each row can be keyed by the non-fixed ones.
        List<String> dimNumList = QueryDimensionServiceHelper.getdimensionNums(_ctx.getModel().getNumber());
        sql.addSelectField(dimNumList.toArray(new String[0]));
        MDResultSet set = OlapServiceHelper.queryData(sql);

        // After removal, dimNumList holds only the varying dimensions, which become the CellSet
        // key columns in order.
        dimNumList.removeAll(fixDim);
        // The save targets the same scenario, year, period, org and IRpt, but with ATTotal as the
        // audit trail, so CWP cells are mirrored there.
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        info.addfixedDimension(new String[]{DimTypesEnum.SCENARIO.getNumber(), _ctx.getScenario().getNumber()});
        info.addfixedDimension(new String[]{DimTypesEnum.YEAR.getNumber(), _ctx.getFy().getNumber()});
        info.addfixedDimension(new String[]{DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().getNumber()});
        info.addfixedDimension(new String[]{DimTypesEnum.ENTITY.getNumber(), _ctx.getOrg().getNumber()});
        info.addfixedDimension(new String[]{DimTypesEnum.PROCESS.getNumber(), "IRpt"});
        info.addfixedDimension(new String[]{DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal"});
        info.addDimensions(dimNumList.toArray(new String[0]));
        CellSet cellSets = new CellSet(dimNumList.toArray(new String[0]), new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // The cells are marked as not coming from a query, so the save writes them as new values.
        cellSets.setFromQuery(false);
        while (set.next()) {
            Row row = set.getRow();
            Object value = row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());

            // Numeric values are skipped, so only text and null values reach ATTotal.
            if (value instanceof Number) {
                continue;
            }
            // 以“已删除”结尾的文本置空
            if (value != null && value.toString().endsWith(ResManager.loadKDString("已删除","UnitOrgCslExecuteService_0","fi-bcm-business",new Object[0]))) {
                // Text ending with the localized deleted marker is saved as null, clearing the
                // ATTotal cell instead of copying the text.
                cellSets.set(buildKey(row, dimNumList), FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
                continue;
            }

            // Any other text, or a null, is written unchanged.
            cellSets.set(buildKey(row, dimNumList), FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
        }
        // One save writes every cell collected above.
        OlapServiceHelper.saveData(info, cellSets, _ctx.getModel().getNumber(), true, true);
    }

    /**
     * Key entries follow the order of dim, which must match the dimension order the CellSet was
     * created with.
     */
    private String[] buildKey(Row row, List<String> dim) {
        String[] key = new String[dim.size()];
        for (int i = 0; i < dim.size(); i++) {
            key[i] = row.getString(dim.get(i));
        }
        return key;
    }

    private void doGenInvSheetElim(List<String> process) {
        try {
            // For a leaf node the parent's id is used as the unit, because entries are generated
            // at the parent. For example, leaf L under parent P generates for P.
            IDNumberTreeNode org = MemberReader.findEntityMemberById(_ctx.getModel().number, (Long) _orgNode.getId());
            long unitId = org.getId();
            if (_orgNode.isLeaf()) {
                IDNumberTreeNode parent = org.getParent();
                unitId = parent.getId();
            }
            InvElimSpreadGenerateService elimGenService = new InvElimSpreadGenerateService((Long) _ctx.getModel().id, (Long) _ctx.getScenario().id, (Long) _ctx.getFy().id, (Long) _ctx.getPeriod().id, unitId);
            // Entries are limited to the current stage's processes, so each stage generates only
            // its own part.
            elimGenService.setSpecifiedProcess(process);
            elimGenService.generate();
        } catch (Exception e) {
            // Failures are logged and collected without rethrowing, so the remaining stages still
            // run.
            logger.error(String.format("组织%s生成权益抵销底稿分录发生异常：%s", _orgNode.getNumber(), e), e);
            collectLog(new RuntimeException(String.format(ResManager.loadKDString("组织%1$s生成权益抵销底稿分录发生异常：%2$s","AbstractCslExecuteService_0","fi-bcm-business",new Object[0]), _orgNode.getNumber(), e)));
        }
    }

    private void doGenInvSheet() {
        try {
            // The unit is resolved the same way as for the sheet entries, with a leaf mapped to
            // its parent.
            IDNumberTreeNode org = MemberReader.findEntityMemberById(_ctx.getModel().number, (Long) _orgNode.getId());
            long unitId = org.getId();
            if (_orgNode.isLeaf()) {
                IDNumberTreeNode parent = org.getParent();
                unitId = parent.getId();
            }
            InvElimPaperGenerateService paperGenService = new InvElimPaperGenerateService((Long) _ctx.getModel().id, (Long) _ctx.getScenario().id, (Long) _ctx.getFy().id, (Long) _ctx.getPeriod().id, unitId);
            // The paper is generated once per doElim, before any call to doGenInvSheetElim, which
            // depends on it.
            paperGenService.generatePaper();
        } catch (Exception e) {
            logger.error(String.format("组织%s生成权益抵销底稿分录发生异常：%s", _orgNode.getNumber(), e), e);
            collectLog(new RuntimeException(String.format(ResManager.loadKDString("组织%1$s生成权益抵销底稿分录发生异常：%2$s","AbstractCslExecuteService_0","fi-bcm-business",new Object[0]), _orgNode.getNumber(), e)));
        }
    }

}
