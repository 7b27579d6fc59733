/*
 * Runs a check pass for one calculation context. It prepares and validates the context, loads the
 * enabled check formula settings and clears earlier reports. It then splits the settings into
 * comparison models and judge formulas, evaluates them through the CalculateService, and fills one
 * bcm_chkreport object per key made of setting id, process and currency, reusing an old report
 * when the helper finds one. State is shared through ICalContext properties such as
 * "report_process", "report_process_mode", "modelId" and "isleaf", and through a ChkStatusBulider
 * that collects per-setting status and is saved once when the pass ends. Subclasses change
 * behaviour through the protected hooks, for example currency per process, filters, report lookup
 * and process filling.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkResultModel;
import kd.fi.bcm.business.chkcheck.model.ChkStatusBulider;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkCheckReportModeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 *最终校验服务
 * 1.查询校验公式
 * 2.执行校验公式
 * 3.执行判断公式
 */
public abstract class AbstractChkCheckService implements ChkCheckService {

    /**
     * The order is fixed: beforeCheck fills the context before the settings query reads it, and
     * old reports are deleted before any early return, so even a run with no formulas clears the
     * last results. Each early return saves the status as passed.
     */
    @Override
    public CheckResultenum check(CalculateService service) {
        ICalContext ctx = service.get_ctx();
        //校验前做一些条件检查，兼任准备数据的职责
        beforeCheck(ctx);
        List<DynamicObject> formulaSettings = getAllFormulaSettings(ctx);
        deleteReports(ctx);
        ChkStatusBulider csb = new ChkStatusBulider(ctx);
        if (CollectionUtils.isEmpty(formulaSettings)) {
            // With no enabled settings the "noFormula" flag is set on the context and NOFORMULA is
            // returned, without any calculation.
            ctx.setProperty("noFormula",true);
            csb.save(true);
            return CheckResultenum.NOFORMULA;
        }

        ChkCheckServiceHelper.removeRptProcess(ctx);
        // After removeRptProcess, the run ends as SUCCESS when both the process list and the
        // "report_process_list" property are empty, because there is nothing to check against.
        if (CollectionUtils.isEmpty(ctx.getProcessList()) && CollectionUtils.isEmpty((Collection<?>) ctx.getProperty("report_process_list")))
        {
            csb.save(true);
            return CheckResultenum.SUCCESS;
        }
        List<ChkResultModel> chkResultModels = new ArrayList<>();
        List<DynamicObject> judgeFormulas = new ArrayList<>();
        //遍历校验公式，如果可执行(单体)或者汇率方案匹配(合并)的话，加入集合
        Map<String, Map<Long, DynamicObject>> memberMap = ChkCheckServiceHelper.batchGetMemberDataForLoadDynaObj2Model(ctx,formulaSettings);
        ChkCheckServiceHelper.addSpecialFormulaAndNormalFormula(service, formulaSettings, chkResultModels, judgeFormulas, memberMap);
        if (CollectionUtils.isEmpty(chkResultModels) && CollectionUtils.isEmpty(judgeFormulas)) {
            csb.save(true);
            return CheckResultenum.SUCCESS;
        }

        // One batch calculation evaluates the expressions registered while the models were built;
        // checkResult reads their values afterwards, so this call must come first.
        service.batchCalculate();
        QFilter qFilter = new QFilter("model", "=", ctx.getProperty("modelId"));
        CheckResultenum result = CheckResultenum.SUCCESS;
        List<String> dimList = new ArrayList<>();
        // getDimSetting also fills dimList, which selects the dimensions whose members are loaded
        // from cache on the next line.
        DynamicObject chineseSetting = ChkCheckServiceHelper.getDimSetting(qFilter, dimList);
        Map<String, Map<String, DynamicObject>> allMember =
                DimensionServiceHelper.queryAllDimMemberByCache(ctx.getCubeNumber(), dimList);
        List<DynamicObject> newReportAfterCheck = new ArrayList<>();
        List<DynamicObject> oldReportAfterCheck = new ArrayList<>();
        result = checkResult(service, ctx, csb, chkResultModels, judgeFormulas,
                qFilter, result, chineseSetting, allMember,newReportAfterCheck,oldReportAfterCheck);
        // The status builder is saved as passed unless the combined result is FAIL.
        afterCheck(ctx, csb, newReportAfterCheck, oldReportAfterCheck, result != CheckResultenum.FAIL);
        return result;
    }

    /**
     * Hook for subclasses, called by afterCheck with the reused old reports before pass filtering
     * and saving; the default does nothing.
     */
    protected void deleteInvalidReports(ICalContext ctx, List<DynamicObject> oldReportAfterRecheck){
    }

    /**
     * 校验公式执行结果
     * @param judgeFormulas 判断公式
     * @param issuccess 校验状态
     * @param chkResultModels 校验结果实体集合
     * @param chineseSetting 维度列表
     * @param allMember 维度成员列表
     * @return
     */
    protected CheckResultenum checkResult(CalculateService service,
                                          ICalContext ctx, ChkStatusBulider csb,
                                          List<ChkResultModel> chkResultModels,
                                          List<DynamicObject> judgeFormulas,
                                          QFilter qFilter,
                                          CheckResultenum issuccess,
                                          DynamicObject chineseSetting,
                                          Map<String, Map<String, DynamicObject>> allMember,
                                          List<DynamicObject> newReportAfterCheck,
                                          List<DynamicObject> oldReportAfterCheck){
        // Old reports are loaded once and grouped by result key; the full key list is put on the
        // context as "allresultkey".
        List<QFilter> fl = oldResultMapFilter(ctx);
        Map<String, List<DynamicObject>> oldresultmap = ChkCheckServiceHelper.getOldResultMap(fl);
        ctx.setProperty("allresultkey",new ArrayList<>(oldresultmap.keySet()));
        Map<String,String> dimShortNum2NumMap = MemberReader.getDimensionShortNumber2NumberMap(ctx.getCubeNumber());
        // Builds unsaved bcm_dimension objects holding short number and number, only so that
        // transRptFormulaToCH can turn formulas into readable text.
        DynamicObjectCollection dims = new DynamicObjectCollection();
        dimShortNum2NumMap.forEach((k, v) -> {
            DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
            dim.set("shortnumber", k);
            dim.set("number", v);
            dims.add(dim);
        });
        DynamicObjectCollection templates = QueryServiceHelper.query(
                "bcm_templateentity", "number,name", new QFilter[]{qFilter});
        Map<String,Boolean> allChkResultModel = new HashMap<>();
        Map<String, Set<String>> leftAndRightFormulas = new HashMap<>();
        // First pass: builds the full left and right formulas of each model and groups their
        // "left@@@right" pairs by setting id. The complete set is needed before any report lookup,
        // because checkIfChkSettingSame compares each setting as a whole with its old reports.
        for (ChkResultModel resultModel : chkResultModels) {
            String fulllformula = ChkCheckServiceHelper.getFulllformula(service,ctx,resultModel);
            String fullrformula = ChkCheckServiceHelper.getFullrformula(service,ctx,resultModel);
            resultModel.setFulllformula(fulllformula);
            resultModel.setFullrformula(fullrformula);
            String chkId = String.valueOf(resultModel.getSetid());
            leftAndRightFormulas.computeIfAbsent(chkId, k -> new HashSet<>()).add(fulllformula + "@@@" + fullrformula);

        }
        checkIfChkSettingSame(oldresultmap, allChkResultModel, leftAndRightFormulas);

        // Second pass: a model runs only when its setting id has a non-empty process list in
        // "report_process". With the default empty map from fillReportProcessProperty, get returns
        // null and every model is skipped.
        for (ChkResultModel resultModel : chkResultModels) {
            Map<Long, List<String>> processMap = (Map<Long, List<String>>) ctx.getProperty("report_process");
            if(CollectionUtils.isNotEmpty(processMap.get(resultModel.getSetid()))){
                //填写单个要跑的process
                String filledProcess=resultModel.getProcess();
                // A model without its own process runs once per process of its setting. In MIX
                // mode a process is skipped unless its currency equals the model's: with processes
                // A (CNY) and B (USD) and a USD model, only B is checked.
                if(filledProcess==null) {
                    for (String process : processMap.get(resultModel.getSetid())) {
                        //获取公式对应的币别
                        String currency = getCurrency(ctx,process);

                        //混合模式下还需要判断实际跑的币别
                        if (ChkCheckReportModeEnum.MIX.getMode().equals(ctx.getProperty("report_process_mode"))) {
                            if (!currency.equals(resultModel.getCurrency())) {
                                continue;
                            }
                        }

                        //单体和汇率方案匹配的合并
                        issuccess = getCheckResult(service, ctx, csb, issuccess, chineseSetting, allMember,
                                newReportAfterCheck, oldReportAfterCheck, oldresultmap, dims, templates, resultModel, process, currency, allChkResultModel);
                    }
                }else{
                    //获取公式对应的币别
                    String currency = getCurrency(ctx,filledProcess);

                    //单体和汇率方案匹配的合并
                    issuccess = getCheckResult(service, ctx, csb, issuccess, chineseSetting, allMember, newReportAfterCheck, oldReportAfterCheck, oldresultmap, dims, templates, resultModel, filledProcess, currency,allChkResultModel);
                }
            }
        }

        // Judge formulas run last and start from the status the comparison models left.
        return checkJudgeFormula(service, judgeFormulas, newReportAfterCheck,oldReportAfterCheck, issuccess, oldresultmap, csb);
    }

    /**
     * For each setting id, every old key that contains the id's text is marked true or false,
     * depending on whether its old reports match the new formula set; getReport later receives
     * these flags.
     */
    private void checkIfChkSettingSame(Map<String, List<DynamicObject>> oldresultmap, Map<String, Boolean> allChkResultModel, Map<String, Set<String>> leftAndRightFormulas) {
        leftAndRightFormulas.forEach((chkId, formulas) -> oldresultmap.forEach((k, v) -> {
            if (k.contains(chkId)) {
                boolean chkSettingSame = ChkCheckServiceHelper.isChkSettingSame(v, formulas);
                allChkResultModel.put(k, chkSettingSame);
            }
        }));
    }

    protected CheckResultenum getCheckResult(CalculateService service, ICalContext ctx, ChkStatusBulider csb, CheckResultenum issuccess, DynamicObject chineseSetting, Map<String, Map<String, DynamicObject>> allMember, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck, Map<String, List<DynamicObject>> oldresultmap, DynamicObjectCollection dims, DynamicObjectCollection templates, ChkResultModel resultModel, String process, String currency, Map<String,Boolean> allChkResultModel) {

        String fulllformula = resultModel.getFulllformula();
        String fullrformula = resultModel.getFullrformula();

        // The key joins setting id, process and currency, so one setting can own several reports
        // in one run.
        String resultkey = ChkCheckServiceHelper.getResultkey(resultModel.getSetid(), process, currency);

        DynamicObject report = getReport(service, ctx, newReportAfterCheck, oldReportAfterCheck, oldresultmap, resultkey, fulllformula, fullrformula, allChkResultModel);
        // When checkReport rejects the report, nothing is filled and the running status is
        // returned unchanged.
        if (checkReport(report, fulllformula, fullrformula)){
            return issuccess;
        }
        String chformula = ChkFormulaServiceHelper.transRptFormulaToCH(
                (Long) ctx.getProperty("modelId"), chineseSetting, dims, templates, allMember, fulllformula, fullrformula,String.valueOf(resultModel.getOpera().getIndex()));

        ChkCheckServiceHelper.fillRepProperty(service, resultModel, fulllformula, fullrformula, report, chformula);
        ChkCheckServiceHelper.setProcess2Report(ctx, report, process, currency);
        //强制通过的报告标记到结果上
        checkPass(report, resultModel);

        // fillCheckResult2Rep writes the model's outcome to the report and returns the new running
        // status; the builder then records the model's own pass flag for this setting and process.
        issuccess = ChkCheckServiceHelper.fillCheckResult2Rep(issuccess, resultModel, report);
        csb.collectStatus(resultModel.getSetid(), process, resultModel.isPass());
        return issuccess;
    }

    /**
     * Default rule: skip only when there is no report. Subclasses may also look at the formulas to
     * decide on skipping.
     */
    protected boolean checkReport(DynamicObject report, String fulllformula, String fullrformula){
        return report == null;
    }

    /**
     * When the helper finds no reusable old report, a new one is built from the context and added
     * to the list of new reports; by default this method never returns null.
     */
    protected DynamicObject getReport(CalculateService service, ICalContext ctx, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck, Map<String, List<DynamicObject>> oldresultmap, String resultkey, String fulllformula, String fullrformula, Map<String, Boolean> allChkResultModel) {
        DynamicObject report = ChkCheckServiceHelper.getReport(ctx, oldReportAfterCheck, oldresultmap, resultkey,
                fulllformula, fullrformula, allChkResultModel);
        if (report == null) {
            report = ChkCheckServiceHelper.initReportByCtx(service.get_ctx());
            newReportAfterCheck.add(report);
        }
        return report;
    }

    /**
     * Only a failed model is looked at: if its report already holds FORCEPASS, the model is marked
     * force-passed, and the later result fill can take this into account.
     */
    protected void checkPass(DynamicObject report, ChkResultModel resultModel) {
        if (!resultModel.isPass()) {
            int index = report.getInt("chkresulttype");
            if (ChkResultTypeEnum.FORCEPASS.getIndex() == index) {
                resultModel.setForcePass(true);
            }
        }
    }

    /***
     * 获取币别
     * @param ctx
     * @return 币别
     */
    protected String getCurrency(ICalContext ctx, String process) {
        return ctx.getCurrency();
    }
    /**
     * 获取之前查询校验结果的条件，方便子类继承做不同的查询
     * @param ctx
     * @return 查询条件
     */
    protected List<QFilter> oldResultMapFilter(ICalContext ctx){
        // Default filter for loading old reports; subclasses can narrow or widen which old results
        // are reusable.
        return ChkCheckServiceHelper.getComFilter(ctx);
    }

    /**
     * 删除上次同样条件的校验报告，方便子类继承
     * @param ctx
     */
    protected void deleteLastCheckReports(ICalContext ctx){
        // Deletes earlier reports matching the dirty filters, but only those with an empty note
        // that are not FORCEPASS. Annotated and force-passed reports therefore survive a new run
        // and can be reused as old reports.
        List<QFilter> fdl = ChkCheckServiceHelper.getDeleteDirtyFilters(ctx);
        fdl.add(new QFilter("note", "=", ""));
        fdl.add(new QFilter("chkresulttype", "!=", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex())));
        if (CollectionUtils.isNotEmpty(fdl)) {
            DeleteServiceHelper.delete("bcm_chkreport", fdl.toArray(new QFilter[0]));
        }
    }

    /**
     * 获取所有校验公式配置
     * @param ctx
     * @return
     */
    protected List<DynamicObject> getAllFormulaSettings(ICalContext ctx){
        // Only settings whose status is enable are returned.
        return ChkCheckServiceHelper.getFormulaListByCTX(ctx, CHKFormulaStatusEnum.enable.getIndex());
    }

    /**
     * 获取需要校验的币别和流程，可由子类继承替换
     * @param ctx
     * @param modelId 模型
     */
    protected void fillCurrencyAndProcess2Ctx(ICalContext ctx, long modelId) {
        // Currency is filled before processes because fillProcess may choose the process list from
        // the currency.
        fillCurrency(ctx, modelId);
        fillProcess(ctx);
    }

    protected void fillProcessListByProcess(ICalContext ctx){
        ChkCheckServiceHelper.fillProcessListByProcess(ctx);
    }

    /**
     * Three cases: an EC currency sets mcstatus CHECK_ORG_ERPT and the ERpt process list; a parent
     * currency sets CHECK_ORG_RPT and the Rpt list; any other currency gets the Rpt list and
     * leaves mcstatus unset.
     */
    protected void fillProcessListByCurrency(ICalContext ctx){
        if (ChkCheckServiceHelper.isEcCurrency(ctx, (String) ctx.getProperty("ecCurrency"))) {
            ctx.setProperty("mcstatus", ParamConstant.CHECK_ORG_ERPT);
            ctx.setProcessList(ParamConstant.ERptProcess);
        } else if (ChkCheckServiceHelper.isParentCurrency(ctx, (String) ctx.getProperty("pcCurrency"))) {
            ctx.setProperty("mcstatus", ParamConstant.CHECK_ORG_RPT);
            ctx.setProcessList(ParamConstant.RptProcess);
        }else {
            ctx.setProcessList(ParamConstant.RptProcess);
        }
    }

    protected void fillCurrency(ICalContext ctx, long modelId){
        ChkCheckServiceHelper.fillCurrency(ctx, modelId);
    }

    protected void fillReportProcessProperty(ICalContext ctx){
        // Default is an empty map, so no setting has processes unless a subclass or helper fills
        // it. Both checkResult and dealCheckResult read this map by setting id.
        ctx.setProperty("report_process", new HashMap<Long, List<String>>());
    }

    protected void checkFlowStatus(ICalContext ctx){
        ChkCheckServiceHelper.checkFlowStatus(ctx);
    }

    protected CheckResultenum checkJudgeFormula(CalculateService service,List<DynamicObject> judgeFormulas
            ,List<DynamicObject> relist,List<DynamicObject> editrelist,
                                                CheckResultenum issuccess,Map<String, List<DynamicObject>> oldresultmap, ChkStatusBulider csb){
        ICalContext ctx = service.get_ctx();
        // "isleaf" must be set on the context; unboxing a missing value throws
        // NullPointerException.
        boolean isLeaf = (Boolean)ctx.getProperty("isleaf");
        Map<String, Map<Long, DynamicObject>> memberMap = ChkCheckServiceHelper.batchGetMemberDataForLoadDynaObj2Model(ctx, judgeFormulas);
        for(DynamicObject obj:judgeFormulas){
            ChkFormulaModel ckm = new ChkFormulaModel();
            ckm.loadDynaObj2Model(obj,memberMap);
            Map<String,List<String>> numbermap = ChkCheckServiceHelper.getMapDim(ckm,ctx);
            // A judge formula whose dimension map cannot be built is skipped and leaves no report.
            if(numbermap == null) continue;
            String formula = ckm.getLeftformula();
            CheckResultenum newResult = dealCheckResult(service, isLeaf, relist, editrelist, oldresultmap, obj, ckm, numbermap, formula, csb);
            // The running status is replaced only by a status with a higher index, so the highest
            // index seen across all judge formulas is returned.
            if (newResult != null && newResult.getIndex() > issuccess.getIndex()){
                issuccess = newResult;
            }
        }
        return issuccess;
    }



    protected CheckResultenum dealCheckResult(CalculateService service, boolean isleaf, List<DynamicObject> relist, List<DynamicObject> editrelist, Map<String, List<DynamicObject>> oldresultmap, DynamicObject obj, ChkFormulaModel ckm, Map<String, List<String>> numbermap, String formula, ChkStatusBulider csb) {

        // Status for this one judge formula; the caller merges it with the overall status.
        CheckResultenum issuccess = CheckResultenum.SUCCESS;
        List<String> vList = ChkCheckServiceHelper.getVList(formula);
        List<String> xList = ChkCheckServiceHelper.getXList(formula);

        // Fixed dimensions are removed from the map before the terms are expanded.
        ChkCheckServiceHelper.removeFixDimInMap4JudgeFormula(vList, numbermap);

        List<String> vListAll  = new ArrayList<>();
        int cartesianCount = 0;
        String newFormula =formula;
        ICalContext ctx = service.get_ctx();
        // Each V term is replaced by a placeholder {0}, {1}, … (String.replace changes every
        // occurrence of the same text) and expanded into concrete variants, which are appended in
        // term order to vListAll. A term whose expansion is null or reported as an error adds
        // nothing.
        for (int i = 0; i < vList.size(); i++) {
            String v = vList.get(i);
            newFormula =newFormula.replace(v, "{" + i + "}");
            List<String> newVList = ChkCheckServiceHelper.getRunnableFormula(ctx, v, numbermap, isleaf, ckm.isLink(), ckm.getId());
            if(!ChkCheckServiceHelper.formulaError(ctx,newVList)&&newVList !=null) {
                vListAll.addAll(newVList);
                cartesianCount = newVList.size();
            }
        }
        List<String> xListAll  = new ArrayList<>();
        // X placeholders continue numbering after the V ones: with two V terms, the first X term
        // becomes {2}.
        int i = vList.size();
        for (int j = 0; j < xList.size(); j++) {
            String x = xList.get(j);
            newFormula = newFormula.replace(x, "{" + i + "}");
            List<String> newXList = ChkCheckServiceHelper.getRunnableFormula(ctx, x, numbermap, isleaf, ckm.isLink(), ckm.getId());
            if(!ChkCheckServiceHelper.formulaError(ctx,newXList)&&newXList !=null) {
                xListAll.addAll(newXList);
                // cartesianCount takes the size of the last valid expansion. The index arithmetic
                // in replaceNewFullFormula expects every term to expand to this same count.
                cartesianCount = newXList.size();
            }
            i++;
        }

        Map<Long,List<String>> processMap = (Map<Long,List<String>>)ctx.getProperty("report_process");
        Map<String, Set<String>> leftAndRightFormulas = new HashMap<>();
        String chkId = String.valueOf(ckm.getId());
        // First pass builds every concrete formula for this judge setting, so the whole set can be
        // compared with the old reports before any report is looked up.
        for (int j = 0; j < cartesianCount; j++) {
            String fulllformula = replaceNewFullFormula(vList, xList, vListAll, cartesianCount, xListAll, j, newFormula);
            leftAndRightFormulas.computeIfAbsent(chkId, k -> new HashSet<>()).add(fulllformula);
        }
        List<String> processList = processMap.get(ckm.getId());
        Map<String, Boolean> allChkResultModel = new HashMap<>();
        checkIfChkSettingSame(oldresultmap, allChkResultModel, leftAndRightFormulas);
        for (int j = 0; j < cartesianCount; j++) {
            String fulllformula = replaceNewFullFormula(vList, xList, vListAll, cartesianCount, xListAll, j, newFormula);
            String filledProcess;
            //如果bd_process没有填写，直接跑所有的RPTI/其他流程
            filledProcess = ChkCheckServiceHelper.compareDimByPattern(fulllformula, formula, ParamConstant.PATTERN_BP);
            if(filledProcess==null) {
                if (CollectionUtils.isNotEmpty(processList)) {
                    for (String process : processList) {

                        //获取公式对应的币别
                        String currency = getCurrency(ctx, process);

                        //混合模式下还需要判断实际跑的币别
                        if (ChkCheckReportModeEnum.MIX.getMode().equals(ctx.getProperty("report_process_mode"))) {
                            // In MIX mode the currency written in the concrete formula must equal
                            // the process currency; a formula without a filled currency gives null
                            // and is skipped.
                            String filledCurrency = ChkCheckServiceHelper.compareDimByPattern(fulllformula, formula, ParamConstant.PATTERN_C);
                            //如果配置是循环币种，需要只跑币别对上的公式
                            if (!currency.equals(filledCurrency)) {
                                continue;
                            }
                        }

                        //单体和汇率方案匹配的合并
                        issuccess = getSingleCheckResult(service, relist, editrelist, issuccess, oldresultmap, obj, ckm, fulllformula, process, currency, allChkResultModel);
                        // The builder receives the running status of this judge formula, not just
                        // this evaluation, so once one combination fails, later processes of the
                        // same formula are also recorded as failed.
                        csb.collectStatus(ckm.getId(),process, issuccess != CheckResultenum.FAIL);
                    }
                }
            }else {
                //获取公式对应的币别
                String currency = getCurrency(ctx, filledProcess);

                //单体和汇率方案匹配的合并
                issuccess = getSingleCheckResult(service, relist, editrelist, issuccess, oldresultmap, obj, ckm, fulllformula, filledProcess, currency, allChkResultModel);
                csb.collectStatus(ckm.getId(),filledProcess, issuccess != CheckResultenum.FAIL);
            }
        }

        return issuccess;
    }

    /**
     * Fills the placeholders for combination j from the flat lists at index cartesianCount*m + j.
     * With two V terms expanded to [a1,a2,a3] and [b1,b2,b3], vListAll is [a1,a2,a3,b1,b2,b3], and
     * j=1 gives {0}→a2 (index 1) and {1}→b2 (index 4).
     */
    private String replaceNewFullFormula(List<String> vList, List<String> xList, List<String> vListAll, int cartesianCount, List<String> xListAll, int j, String fulllformula) {
        for (int m = 0; m < vList.size(); m++) {
            int getIndex = cartesianCount * m + j;
            fulllformula = fulllformula.replace(String.format("{%d}", m), vListAll.get(getIndex));
        }
        for (int m = 0; m < xList.size(); m++) {
            int getIndex = cartesianCount * m + j;
            fulllformula = fulllformula.replace(String.format("{%d}", m + vList.size()), xListAll.get(getIndex));
        }
        return fulllformula;
    }

    protected CheckResultenum getSingleCheckResult(CalculateService service, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck, CheckResultenum issuccess, Map<String, List<DynamicObject>> oldresultmap, DynamicObject obj, ChkFormulaModel ckm, String fulllformula, String process, String currency, Map<String, Boolean> allChkResultModel) {

        Object result;
        boolean executeResult = false;
        // Percent values are converted to decimals before the expression is registered; each call
        // runs its own batch calculation to get this one value.
        ExpressStatus status = service.addCalculateExpress(
                ChkCheckServiceHelper.changePercentToDec(fulllformula));
        String exceptionMsg = null;
        try {
            service.batchCalculate();
            result = service.evalExpress(status);
            // A null result, or any type not handled below, leaves executeResult false. An empty
            // result text counts as passed, and a String passes only when Boolean.parseBoolean
            // reads it as true.
            if(Objects.nonNull(result)){
                //公式校验中报告空判断
                if(StringUtils.isEmpty(result.toString())){
                    executeResult = true;
                }else if(result instanceof Boolean){
                    executeResult = (Boolean)result;
                }else if(result instanceof String){
                    executeResult = Boolean.parseBoolean((String)result);
                }else if(result instanceof Exception){
                    //根据执行结果获取配置公式执行异常结果
                    exceptionMsg = "kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: "+((Exception)result).getMessage();
                }
            }
        }catch (Exception e){
            // An exception thrown during calculation also leaves executeResult false; its text is
            // shown on the report below.
            exceptionMsg = e.toString();
        }

        // The result model takes its templates, compare type and setting id from the stored
        // setting row, and its effect and allowed amount from the loaded formula model.
        ChkResultModel resultModel = new ChkResultModel(status, null, obj.getString("lformulatemp"),
                obj.getString("rformulatemp"), obj.getInt("comparetype"), ckm.getId());
        resultModel.setTmpid(ckm.getTemplate());
        resultModel.setCheckEffect(CHKCheckEffectEnum.getCHKCheckEffectByIndex(ckm.getChkeffecttype()));
        resultModel.setAllowamount(ckm.getAllowamount());

        ICalContext ctx = service.get_ctx();

        String resultkey = ChkCheckServiceHelper.getResultkey(resultModel.getSetid(), process, currency);

        // Judge formulas have no right side, so an empty string is passed as the right formula for
        // both lookup and skip check.
        DynamicObject report = getReport(service, ctx, newReportAfterCheck, oldReportAfterCheck, oldresultmap, resultkey, fulllformula, "", allChkResultModel);
        if (checkReport(report, fulllformula, "")){
            return issuccess;
        }
        fillRepProperty(fulllformula, executeResult, resultModel, ctx,report, process);

        if (StringUtils.isNotEmpty(exceptionMsg)) {
            //显示执行产生的异常信息
            report.set("leftresult", exceptionMsg);
        }

        return dealResult(issuccess, executeResult, resultModel, report, ctx);
    }

    protected CheckResultenum dealResult(CheckResultenum issuccess, boolean excuteResult, ChkResultModel resultModel, DynamicObject rep, ICalContext ctx) {
        int tempResult = 1;
        // The stored type is read before any change, so a report already marked FORCEPASS keeps
        // that mark when the check fails.
        int index = rep.getInt("chkresulttype");
        if (excuteResult) {
            rep.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
        } else if (CHKCheckEffectEnum.TipAndReport == resultModel.getCheckEffect()) {
            // TipAndReport records the failure without making it count: tempResult stays 1.
            rep.set("chkresulttype", ChkResultTypeEnum.UNPASSBUTNOTEFFECT.getIndex());
        }else {
            //强制通过的先不改
            if (ChkResultTypeEnum.FORCEPASS.getIndex() != index){
                rep.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
                // tempResult 3 marks a failure that counts; it is compared with the running status
                // index below.
                tempResult = 3;
            }
        }
        //有note备注且效果是“提示（有note时可通过）并报告”，校验结果是通过的
        String note = rep.getString("note");
        // A non-empty note under NoteAndReport turns the report into PASS and resets the incoming
        // status to SUCCESS, whatever it was before.
        if(CHKCheckEffectEnum.NoteAndReport == resultModel.getCheckEffect() && StringUtils.isNotEmpty(note)){
            rep.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
            issuccess = CheckResultenum.SUCCESS;
            tempResult = 1;
        }

        // A counted failure (3) against a running index lower than 3 gives FAIL; otherwise the
        // incoming status is kept.
        if (tempResult > issuccess.getIndex()) {
            issuccess = CheckResultenum.FAIL;
        }
        return issuccess;
    }


    protected void fillRepProperty(String fulllformula, boolean excuteResult, ChkResultModel resultModel,
                                ICalContext ctx,DynamicObject rep,String processNum) {
        // After the common fields are filled, process and its currency are written; the currency
        // comes from getCurrency, so subclasses affect what is stored.
        ChkCheckServiceHelper.fillRepProperty(fulllformula, excuteResult, resultModel, rep);
        String currency = getCurrency(ctx,processNum);
        ChkCheckServiceHelper.setProcess2Report(ctx, rep, processNum,currency);
    }

    /**
     * 检查之后的善后工作
     * 保存检查报告，保存检查状态
     * @param csb
     * @param newReportAfterCheck 校验结果实体集合
     * @param oldReportAfterCheck 校验结果实体集合-上次检查留下的通过的新校验时不通过的重复实体
     * @param passed 检查是否通过
     */
    private void afterCheck(ICalContext ctx,ChkStatusBulider csb,List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck, boolean passed) {
        // Order: the subclass hook runs first, then passed reports may be dropped, then both lists
        // are saved, and the status is saved last.
        deleteInvalidReports(ctx, oldReportAfterCheck);
        removePassedReport(newReportAfterCheck, oldReportAfterCheck);
        SaveServiceHelper.save(newReportAfterCheck.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(oldReportAfterCheck.toArray(new DynamicObject[0]));
        csb.save(passed);
    }

    /**
     * 去掉通过的报告，只保留不通过的
     * @param newReportAfterCheck 两次校验的结果 -new
     * @param oldReportAfterCheck 两次校验的结果 -old
     */
    private void removePassedReport(List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck) {
        // Only when the global "isOnlySaveFailChk" parameter is on: new PASS reports are dropped
        // before saving, and old PASS reports with an empty note are removed from the list and
        // deleted from the database by id.
        boolean isOnlySaveFailChk = ConfigServiceHelper.getGlobalBoolParam("isOnlySaveFailChk");
        if (isOnlySaveFailChk) {
            // The stored result type is compared as text with the PASS index.
            newReportAfterCheck.removeIf(rel -> String.valueOf(ChkResultTypeEnum.PASS.getIndex()).equals(rel.getString("chkresulttype")));
            List<DynamicObject> oldReportPassed = oldReportAfterCheck.stream()
                    .filter(rel -> String.valueOf(ChkResultTypeEnum.PASS.getIndex()).equals(rel.getString("chkresulttype")) && StringUtils.isEmpty(rel.getString("note")))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(oldReportPassed)) {
                oldReportAfterCheck.removeAll(oldReportPassed);
                List<Long> id = oldReportPassed.stream().map(rel -> rel.getLong("id")).collect(Collectors.toList());
                DeleteServiceHelper.delete("bcm_chkreport", new QFilter[]{new QFilter("id", "in", id)});
            }
        }
    }



    /**
     * 在校验之前做一些合法性检查，例如币别，流程等
     * @param ctx
     */
    protected void valid(ICalContext ctx) {
        // Only a null currency is rejected; the exception carries a localized message.
        if (ctx.getCurrency() == null) {
            throw new KDBizException(ResManager.loadKDString("币别编码不能为空。",
                    "AbstractChkCheckService_0", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * 提取准备检查数据的工作
     * @param ctx
     */
    private void prepare(ICalContext ctx) {
        // Runs only for a context not yet filled, so a context that is already prepared is not
        // filled again. Steps run in this order: common properties, business process ids, currency
        // and processes, the "report_process" map, then the consolidation scheme.
        if(!ctx.isFilled()) {
            fillCommonProperty2CTX(ctx);
            fillBpNumber2Id(ctx);
            fillCurrencyAndProcess2Ctx(ctx, ctx.getModelId());
            fillReportProcessProperty(ctx);
            fillCslScheme(ctx);
        }
    }


    /**
     * 根据汇率方案ID，确定汇率表的firstTable，secondTable
     * @param ctx
     */
    private void fillCslScheme(ICalContext ctx){
        ChkCheckServiceHelper.fillCslSchem(ctx);
    }

    private void fillBpNumber2Id(ICalContext ctx){
        ChkCheckServiceHelper.fillBpNumber2Id(ctx);
    }
    /**
     * 校验前执行的准备数据和条件检查
     * @param ctx
     */
    private void beforeCheck(ICalContext ctx) {
        // valid runs after prepare, so it sees the context as prepare left it; status checks come
        // last and can stop the run with an exception.
        prepare(ctx);
        valid(ctx);
        checkStatus(ctx);
    }


    /**
     *当用户未填写流程时，根据币别自动查找需要校验的流程，
     * 否则按填写的流程取值，最后填充流程ID。
     * @param ctx
     */
    protected void fillProcess(ICalContext ctx) {
        // Both branches end in fillProcessIdsByProcessList, which fills the ids of whatever
        // process list was chosen.
        if (StringUtils.isEmpty(ctx.getProcess())) {
            fillProcessListByCurrency(ctx);
        }
        else {
            fillProcessListByProcess(ctx);
        }
        ChkCheckServiceHelper.fillProcessIdsByProcessList(ctx);
    }
    private void deleteReports(ICalContext ctx) {
        // Invalid reports are deleted before the last run's reports; both keep annotated and
        // force-passed rows.
        deleteInvalidReports(ctx);
        deleteLastCheckReports(ctx);
    }

    protected void deleteInvalidReports(ICalContext ctx) {
        List<QFilter> fl = ChkCheckServiceHelper.getComFilter(ctx);
        // Removes reports under the common filter that point to no formula (chkformula 0), unless
        // they have a note or are FORCEPASS.
        fl.add(new QFilter("chkformula", "=", 0));
        fl.add(new QFilter("note", "=", ""));
        fl.add(new QFilter("chkresulttype", "!=", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex())));
        DeleteServiceHelper.delete("bcm_chkreport", fl.toArray(new QFilter[0]));
    }

    /**
     * 填充校验流程需要的一些通用参数
     * @param ctx
     */
    private void fillCommonProperty2CTX(ICalContext ctx) {
        ChkCheckServiceHelper.fillCommonProperty2CTX(ctx);
    }

    /**
     * 检查跳过标识、期间状态和流程状态
     * @param ctx
     */
    private void checkStatus(ICalContext ctx){
        // Any non-null "skipcheck" value stops the run; it is cast to String and used as the
        // exception message.
        if (ctx.getProperty("skipcheck") != null) {
            throw new KDBizException((String) ctx.getProperty("skipcheck"));
        }
        // Period status is checked before flow status; each helper may throw and end the check.
        ChkCheckServiceHelper.checkPeriodStatus(ctx);
        checkFlowStatus(ctx);
    }

}
