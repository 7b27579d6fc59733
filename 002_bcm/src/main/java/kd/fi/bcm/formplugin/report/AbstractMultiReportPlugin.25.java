package kd.fi.bcm.formplugin.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.FloatSilentMemImpl;
import kd.fi.bcm.formplugin.report.floatreport.SeqLogicImpl;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.util.DynamicUtils;
import kd.fi.bcm.spread.util.GZIPUtils;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    private boolean hascheck;


    protected boolean execBizRuleWhenSave() {
        if (!willExecuteBizRule()) {
            return false;
        }
        BizRuleExecParam param = getBizRuleExecParam();
        if (param == null) {
            return false;
        }
        Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
        Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
        String processNumber = processMemberPair.p2;
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
        boolean bizRuleExcResult = false;
        //EIRpt,ERAdj,ERpt特殊处理
        if ((processNumber.equals("EIRpt") || processNumber.equals("ERAdj") || processNumber.equals("ERpt")) && currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
            //同时执行EIRpt和ERAdj的公式
            log.info(String.format("===== Report_Save_Special, %s exec =====", processNumber));
            // When the process is EIRpt, ERAdj or ERpt and the report currency equals the entity's
            // own currency, rules run for both EIRpt and ERAdj. The EIRpt result is discarded and
            // only the ERAdj result is returned.
            param = getBizRuleExecParam("EIRpt");
            log.info("Report_Save, EIRpt exec start");
            BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_Save, EIRpt exec end");

            param = getBizRuleExecParam("ERAdj");
            log.info("Report_Save, ERAdj exec start");
            bizRuleExcResult = BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_Save, ERAdj exec end");
        } else if ((processNumber.equals("IRpt") || processNumber.equals("RAdj") || processNumber.equals("Rpt")) && !currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
            //同时执行IRpt和RAdj的公式
            log.info(String.format("===== Report_Save_Special, %s exec =====", processNumber));
            param = getBizRuleExecParam("IRpt");
            log.info("Report_Save, IRpt exec start");
            // Here the IRpt result is the one returned, and the RAdj result that follows is
            // discarded.
            bizRuleExcResult = BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_Save, IRpt exec end");

            param = getBizRuleExecParam("RAdj");
            log.info("Report_Save, RAdj exec start");
            BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_Save, RAdj exec end");
        } else {
            bizRuleExcResult = BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
        }
        return bizRuleExcResult;
    }

    /**
     * 全表数据清空时执行保存规则
     */
    protected boolean execBizRuleWhenAllClean(boolean isRemoveDif) {
        if (!willExecuteBizRule()) {
            return false;
        }
        BizRuleExecParam param = getBizRuleExecParam();
        if (param == null) {
            return false;
        }
        // When differences are removed, the rule run is also given the EntityInput,
        // EntityInputTraDif and TraDif audit trail members.
        if (isRemoveDif) {
            List<String> members = new ArrayList<>();
            members.add("EntityInput");
            members.add("EntityInputTraDif");
            members.add("TraDif");
            param.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), members.toArray(new String[0]));
        }
        return BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
    }

    /**
     * Hook for subclasses. Returning false skips rule execution on save and on full clean.
     */
    protected boolean willExecuteBizRule() {
        return true;
    }

    /**
     * 刷新按钮点击事件对应的业务规则执行
     */
    protected void execBizRule() {
        if (isCommitNotExcuteRule()) {
            return;
        }
        BizRuleExecParam param = getBizRuleExecParam();
        if (param != null) {
            Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
            Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
            String processNumber = processMemberPair.p2;
            Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
            DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
            //EIRpt, ERAdj特殊处理
            if ((processNumber.equals("EIRpt") || processNumber.equals("ERAdj") || processNumber.equals("ERpt")) && currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
                log.info(String.format("===== Report_Refresh_Special, %s exec =====", processNumber));
                param = getBizRuleExecParam("EIRpt");
                log.info("Report_Refresh, EIRpt exec start");
                BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
                log.info("Report_Refresh, EIRpt exec end");

                param = getBizRuleExecParam("ERAdj");
                log.info("Report_Refresh, ERAdj exec start");
                BizRuleExecStarter.execBizRule(getTemplateId(), param, ModelUtil.queryApp(getView()));
                log.info("Report_Refresh, ERAdj exec end");
            } else if ((processNumber.equals("IRpt") || processNumber.equals("RAdj") || processNumber.equals("Rpt")) && !currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
                //同时执行IRpt和RAdj的公式
                log.info(String.format("===== Report_Refresh_Special, %s exec =====", processNumber));
                param = getBizRuleExecParam("IRpt");
                log.info("Report_Refresh, IRpt exec start");
                BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
                log.info("Report_Refresh, IRpt exec end");

                param = getBizRuleExecParam("RAdj");
                log.info("Report_Refresh, RAdj exec start");
                BizRuleExecStarter.execBizRule(getTemplateId(), param, ModelUtil.queryApp(getView()));
                log.info("Report_Refresh, RAdj exec end");
            }
        }
        // Runs even when no rule parameters exist.
        generateBeginPeriodCarry();
    }

    /**
     * 判断当前模板是否存在重复浮动项
     */
    private boolean checkExistsReappearCross() {
        if (DynamicUtils.isDynamicReport(getSpreadModel())) {
            Map<String, Integer> crossDims = new HashMap<>(16);
            StringBuilder sb = new StringBuilder();
            StringBuilder warmMsg = new StringBuilder();
            for (PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()) {
                if (p.isFloatPosition()) {
                    for (BasePointInfo basePoint : p.getBasePoints()) {
                        SeqLogicImpl sl = new SeqLogicImpl(basePoint);
                        if (StringUtils.isNotEmpty(sl.getDimnumber())) {
                            continue;
                        }
                        String[] range = basePoint.getDynaRange().split(":");
                        int[] startXY = ExcelUtils.pos2XY(range[0]), endXY = ExcelUtils.pos2XY(range[1]);
                        // Cleared per base point, so duplicates are only detected within a single
                        // float range.
                        crossDims.clear();
                        if (getSpreadModel().isHorizon() == 2) {
                            for (int r = startXY[1]; r <= endXY[1]; r++) {
                                sb.setLength(0);
                                for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {
                                    if (line.isFloated() && !line.isIshide()) {
                                        Cell cell = getEffectiveSheet().getCell(r, startXY[0] + line.getOffset());
                                        // The key joins member numbers with "|", for example
                                        // "A|B|", so its order follows the inner line order.
                                        if (cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty())
                                            cell.getMemberFromUserObject().forEach(m -> sb.append(m.getNumber()).append("|"));
                                    }
                                }
                                // Rows whose floated cells hold no members give an empty key and
                                // are never compared. Numbers are shown one-based: row index 4 is
                                // reported as 5, next to the first row that had the same key.
                                if (sb.length() > 0)
                                    if (crossDims.containsKey(sb.toString()))
                                        warmMsg.append(String.format(ResManager.loadKDString("第%1$d行与%2$d行浮动项重复;", "AbstractMultiReportPlugin_137", "fi-bcm-formplugin"), crossDims.get(sb.toString()), r + 1));
                                    else crossDims.put(sb.toString(), r + 1);
                            }
                        } else {
                            for (int c = startXY[0]; c <= endXY[0]; c++) {
                                sb.setLength(0);
                                for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {
                                    if (line.isFloated() && !line.isIshide()) {
                                        Cell cell = getEffectiveSheet().getCell(c, startXY[1] + line.getOffset());
                                        if (cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty())
                                            cell.getMemberFromUserObject().forEach(m -> sb.append(m.getNumber()).append("|"));
                                    }
                                }
                                if (sb.length() > 0)
                                    if (crossDims.containsKey(sb.toString()))
                                        warmMsg.append(String.format(ResManager.loadKDString("第%1$s列与%2$s列复;", "AbstractMultiReportPlugin_827", "fi-bcm-formplugin"), crossDims.get(sb.toString()), c + 1));
                                    else crossDims.put(sb.toString(), c + 1);
                            }
                        }
                    }
                }
            }
            if (warmMsg.length() > 0) {
                getView().showMessage(ResManager.loadKDString("出现重复浮动项填报，请检查!", "AbstractMultiReportPlugin_138", "fi-bcm-formplugin"), warmMsg.toString(), MessageTypes.Default);
                return true;
            }
        }
        return false;
    }

    /**
     * Hook for subclasses. Returning false saves without querying the report record, so its status
     * is not checked.
     */
    protected boolean willBeReferenceReportRecord() {
        return true;
    }

    /**
     * Blocks only when entity, scenario, year and period are all on the page, parameter CM012 is
     * enabled, and the data period is not open.
     */
    protected boolean checkPageDimPeriod() {
        Map<String, Pair<Long, String>> pageViewMemberMap = getPageViewMember();
        //当前页面上有维度：主体，情景，年，期间时，检查数据期间状态
        if (pageViewMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber()) && pageViewMemberMap.containsKey(DimTypesEnum.SCENARIO.getNumber())
                && pageViewMemberMap.containsKey(DimTypesEnum.YEAR.getNumber()) && pageViewMemberMap.containsKey(DimTypesEnum.PERIOD.getNumber())) {
            DynamicObject org = (DynamicObject) getModel().getValue("bcm_entitymembertree");
            DynamicObject scenario = (DynamicObject) getModel().getValue("bcm_scenemembertree");
            DynamicObject year = (DynamicObject) getModel().getValue("bcm_fymembertree");
            DynamicObject period = (DynamicObject) getModel().getValue("bcm_periodmembertree");
            boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
            boolean isOpen = PeriodSettingHelper.checkPeriodStatus(getModelId(), org.getString("number"), scenario.getLong("id"), year.getLong("id"), period.getLong("id"), "datastatus");
            return isEnable && !isOpen;
        }
        return false;
    }

    protected void actionSave() {
        if (checkmodelWhenSave()) {
            getView().hideLoading();
            return;
        }
        if (checkPageDimPeriod()) {
            getView().hideLoading();
            // The isClose flag records that this save was refused for a closed period. It is
            // removed on any save that passes this check.
            getView().getPageCache().put("isClose", "true");
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
            return;
        } else {
            getView().getPageCache().remove("isClose");
        }
        DynamicObject record = null;
        if (willBeReferenceReportRecord()) {
            Map<String, Long> filter = commonFilterMap();
            record = queryReportRecord(filter);
            if (record != null) {
                // An existing record may only be saved while its status is weaving or back.
                // Without a record, saving is allowed.
                if (!ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus")) && !ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))) {
                    getView().hideLoading();
                    // The loading mask is hidden before each throw because the exception ends the
                    // action here.
                    throw new KDBizException(ResManager.loadKDString("报表不是编制中或打回状态不允许保存。", "AbstractMultiReportPlugin_139", "fi-bcm-formplugin"));
                }
            }
        }
        if (checkECSubmitStatus()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许保存。", "AbstractMultiReportPlugin_140", "fi-bcm-formplugin"));
        }
        if (!checkCSTECanEdit()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("当前报表在报表编制页面为已上报状态，不可保存。", "AbstractMultiReportPlugin_141", "fi-bcm-formplugin"));
        }
        if (checkIsExcute()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("当前报表正在取数执行中，不允许保存。", "AbstractMultiReportPlugin_206", "fi-bcm-formplugin"));
        }

        //保存spread
        ReportFormulaUtil.copyExcel(getSpreadModel(), getView().getService(IClientViewProxy.class), "report");
        //保存新的fx
        calculateNewrptinfoFormulas();

        boolean sucess = saveData(ResManager.loadKDString("保存", "AbstractMultiReportPlugin_142", "fi-bcm-formplugin"), record);
        if (!sucess) {
            getView().hideLoading();
            return;
        }
        // Cleared as soon as the data is saved, before rules run, so a later rule failure does not
        // leave the page marked as modified.
        this.setModified(false);

        boolean hasExecRule = execBizRuleWhenSave();
        boolean hasGenData = generateDataOfCurrPeriodOrYDT();
        boolean hasGenBeginPeriodData = generateBeginPeriodCarry();
        // 当前选中的页签和当前编辑页签不同时，不刷新界面
        String selectKey = getPageCache().get("tabkey_selected");
        String currentKey = getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();
        // A null selected key means no other tab was chosen. The report is refreshed only when the
        // saved tab is still shown, something was executed or generated, and the tab is not being
        // closed after a save confirmation.
        if (selectKey == null || selectKey.equals(currentKey)) {
            if (hasExecRule || hasGenData || hasGenBeginPeriodData) {
                if (!isTrueFlagInCache("is_confirmsave_closetab")) {
                    refreshReport();
                    updateClientSpreadValues();
                }
            }
        }
        // A conversion postponed by a confirmation runs only after the data is saved, and the flag
        // is removed so it runs once.
        if (isTrueFlagInCache("before_convert_change_confirm")) {
            doConvert();
            getPageCache().remove("before_convert_change_confirm");
        }
        cacheSpreadModel();
        afterSaveReportData();
        //保存前端获取的spreadJson
        invokeSaveSpreadJsonEvent();
    }

    protected void execModelBizRule() {
    }

    public void invokeSaveSpreadJsonEvent() {
        Map<String, String> params = new HashMap<>(2);
        params.put("callback", "invokeAction");
        // Subclasses can override the method name to receive the JSON in a different handler.
        params.put("invokemethod", getSaveSpreadJsonMethodName());
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
        Tab t = (Tab) this.getControl("annotatetab");
        if (t != null) {
            t.activeTab("checkkreport");
            t.selectTab("checkkreport");
        }
    }


    public void invokeExportPDFEvent() {
        Map<String, String> params = new HashMap<>(2);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "exportPDF");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    public void exportPDF(String json) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        ByteArrayOutputStream out = null;
        try {
            // The first six characters are dropped before Base64 decoding and gunzip. Shorter or
            // malformed input throws, is only logged, and no file is offered.
            String spreadjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json.substring(6))));
            out = kd.fi.bcm.spread.util.SpreadUtils.getByteArrayOutputStream(spreadjson);
            //指定下载文件名和URL链接过期时间
            String pdfURL = cache.saveAsUrl(getTemplateModel().getName() + ".pdf", out.toByteArray(), 100);
            getView().getService(IClientViewProxy.class).addAction("download", pdfURL);
        } catch (Exception e) {
            log.error(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                }
            }
        }
    }

    public String getSaveSpreadJsonMethodName() {
        return "actionSaveSpreadJson";
    }

    /**
     * Receives the spread JSON requested in invokeSaveSpreadJsonEvent. The report record is
     * queried again here rather than reused from actionSave.
     */
    public void actionSaveSpreadJson(String spreadJson) {
        DynamicObject record = null;
        if (willBeReferenceReportRecord()) {
            Map<String, Long> filter = commonFilterMap();
            record = queryReportRecord(filter);
        }

        saveReportRecord(spreadJson, record);
        getView().hideLoading();
        afterSaveReportData();
        //确认关闭页面时，保存后直接关闭界面
        if (isTrueFlagInCache("isClosePageConfirm")) {
            getView().close();
            getPageCache().remove("isClosePageConfirm");
        }
    }

    /**
     * Runs its checks only on the first save of this plugin instance. Later calls return false at
     * once, so member saving, sequence fill-back and the duplicate check are skipped. Returns true
     * when the save must stop.
     */
    protected boolean checkmodelWhenSave() {
        if (hascheck) return false;
        else {
            hascheck = true;
        }
        try {
            FloatSilentMemImpl.checkAndSaveMember(getModelId(), getSpreadModel());
        } catch (KDBizException e) {
            getView().showErrorNotification(e.getMessage());
            return true;
        }
        cacheSpreadModel();

        SeqLogicImpl sl = new SeqLogicImpl(getSpreadModel(), getModelId(),
                FloatLogicImpl.isDirectHoriz(getPageCache()), getRealOrgInfo().p2);

        // Stays true only if every base point of every position has at least one sequence line. An
        // empty position set leaves it true.
        Boolean haveSeq = true;
        All:
        for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo bs : ps.getBasePoints()) {
                Boolean lineHaveSeq = false;
                for (BasePointInnerLineInfo line : bs.getBasePointInnerLineInfo()) {
                    if (line.isSeq()) {
                        lineHaveSeq = true;
                    }
                }
                if (!lineHaveSeq) {
                    haveSeq = false;
                    break All;
                }
            }
        }
        // Sequence numbers are filled back only when a sequence dimension is set and every base
        // point has a sequence line. Otherwise the duplicate float item check decides.
        if (StringUtils.isNotEmpty(sl.getDimnumber()) && haveSeq) {
            boolean isFix = sl.fillBackSeq();
            if (!isFix) {
                getView().showTipNotification(ResManager.loadKDString("序号不够。", "AbstractMultiReportPlugin_143", "fi-bcm-formplugin"));
                return true;
            }
            return false;
        } else {
            return checkExistsReappearCross();
        }
    }
}
