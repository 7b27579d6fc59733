/*
 * Drives the report-processing page of the consolidation module on top of
 * CHKMultiTabReportProcessPlugin, choosing permissions, toolbar buttons and default process and
 * audit-trail members from the "processtype" custom parameter. On consolidation (non-leaf "rpt")
 * pages, anchor() serializes every data-area cell into the page cache after loads, refreshes and
 * saves; after floating data is handled, that snapshot is merged with the current cells to scope
 * an ATTotal aggregation. Integration collection runs as validation checks, then a scheme list F7,
 * then closedCallBack submitting the task. Formula views open through a client round trip: the
 * client returns the spread JSON and calls the named show method back. Saves on CSTE pages push
 * audit-trail data through process members by run scripts.
 */
package kd.fi.bcm.formplugin.report.csl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.convert.util.ConvertStatusHelper;
import kd.fi.bcm.business.epm.EPMUtils;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.intergration.util.ISSchemeDataCollectHelper;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DynamicUtils;

/**
 * Page plugin whose overrides hook the parent's load, refresh, save and tab-switch flow; most
 * state it shares between requests lives in the page cache under the keys declared below.
 */
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin {


    /**
     * Keys of the three buckets built by getAllData: text cells, numeric cells whose members are
     * all leaves, and numeric cells that touch a non-leaf or label member.
     */
    private static final String TXT = "txt";
    private static final String NUMBER = "number";
    private static final String NUMBER_UNLEAF = "number_unleaf";
    /**
     * Page-cache key of the serialized cell snapshot written by anchor() and read back in
     * afterDealFloatData.
     */
    private static final String OLD_DATA = "oldData";
    /**
     * Page-cache key holding the tab the user tried to open while data was modified;
     * afterSwitchChangeValue consumes it once the confirmation has been handled.
     */
    private static final String READYTOSELECT = "readytoselect";
    private static final String BTN_SCHEMECOLLECT = "btn_schemecollect";
    private static final String BTN_COLLECT = "btn_collect";
    private static final String ISHIDEFLOATTEXT = "isHideText";
    private static final String ISHIDEFLOATNULLORZERO = "isHideNullOrZero";
    /**
     * Page-cache key of the tab selected before a consolidation tab switch, so a failed save can
     * reactivate it.
     */
    private static final String TABKEY_LASTSELECTED = "tabkey_lastselected";
    /**
     * Page-cache flag that makes reportTabSelected swallow exactly one tab event, used when the
     * code itself activates a tab.
     */
    private static final String FIRE_TAB_SELECT_LISTENER = "isNotFireTabSelectListener";
    /**
     * Every toolbar button initBtnState manages; it hides all of these first and then shows rpt or
     * cs, so a button missing from the chosen subset stays hidden.
     */
    private static final String[] all = {"btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back",
            "btn_batchoprt", "btn_check", "btn_datacollect", "btn_selectdynaitem", "btn_postil", "btn_dataunit",
            "query_export", "btn_more_normal", "btn_calculate", "btn_modify", "btn_offset", "btn_refresh", "btn_more"};
    /**
     * Buttons shown on pages that are neither consolidation nor CSTE.
     */
    private static final String[] rpt = {"btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back",
            "btn_check", "btn_datacollect", "btn_selectdynaitem", "btn_postil", "btn_dataunit", "btn_more_normal", "btn_refresh"};
    /**
     * Buttons shown on consolidation or CSTE pages.
     */
    private static final String[] cs = {"btn_save", "btn_offset", "btn_refresh", "btn_more", "btn_complete",
            "btn_weaving", "btn_commit", "btn_back", "btn_check", "btn_selectdynaitem", "btn_postil", "btn_dataunit"};

    @Override
    public String getPermEntityId() {
        Object type = getView().getFormShowParameter().getCustomParam("processtype");
        String entityId = getView().getEntityId();
        if (null != type) {
            if ("cste".equals(type.toString())) {
                entityId += "_" + "cste";
            } else if ("query".equals(type.toString())) {
                entityId += "_" + "query";
            }
        }
        return entityId;
    }

    @Override
    protected boolean isCsl() {

        Object type = getView().getFormShowParameter().getCustomParam("processtype");
        if (null != type) {
            return "rpt".equals(type.toString()) && !isLeafNodeOfEntity();
        }
        return false;
    }

    @Override
    protected void refreshReport() {
        super.refreshReport();
        if (ConfigServiceHelper.getBoolParam(getModelId(), "isCutTable")) {
            int maxRowCount = getEffectiveSheet().getMaxRowCount() + 10;
            int maxColumnCount = getEffectiveSheet().getMaxColumnCount() + 5;
            SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
            easyInvoker.batchDelCol(maxColumnCount, 52);
            easyInvoker.batchDelRow(maxRowCount, 2000);
        }

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (ConfigServiceHelper.isHwApp()) {
            getView().setVisible(false, new String[]{"reporttab"});
        }
        Map<String, Object> btnMetadataMap = Maps.newHashMap();
        Map<String, Object> timeout = Maps.newHashMap();
        Map<String, Object> busyTip = Maps.newHashMap();
        timeout.put("time", 1);
        timeout.put("methods", Lists.newArrayList("itemClick"));
        busyTip.put("timeout", timeout);
        btnMetadataMap.put("busyTip", busyTip);
        btnMetadataMap.put("controlLoading", true);
        getView().updateControlMetadata("btn_save", btnMetadataMap);

        setDimVisible(isVisible("isShowDim", true));
        if (isRPT()) {
            hideBtn("btn_extdata2olap");
        }
    }

    /**
     * Reads the audit-trail member from the spread filter; this check gates the offset button, the
     * client-JSON save path and the CWP rule parameter.
     */
    private boolean isATTotal() {
        String audi = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        return "ATTotal".equals(audi);
    }

    @Override
    protected DynamicObject getProcessDefaultMember() {
        if (isCsl()) {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", getModelId());
            qf.add("number", "=", "EIRpt");
            return BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", qf.toArray());
        } else {
            return super.getProcessDefaultMember();
        }
    }

    @Override
    protected DynamicObject getAuditTrialDefaultMember() {
        if (isCSTE()) {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", getModelId());
            qf.add("number", "=", "EntityInput");
            DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree",
                    "id,number,name,dimension", qf.toArray());
            return dyna;
        } else {
            return super.getAuditTrialDefaultMember();
        }

    }

    /**
     * Runs only in initBtnState's consolidation/CSTE branch: save on, modify off, offset shown
     * only for a dynamic report that is not PC while ATTotal is selected, and the collect button
     * only for CSTE.
     */
    private void configControl() {
        getView().setEnable(true, "btn_save");
        getView().setEnable(false, "btn_modify");
        getView().setVisible(DynamicUtils.isDynamicReport(getSpreadModel()) && !isPC() && isATTotal(), "btn_offset");
        getView().setVisible(isCSTE(), BTN_COLLECT);
    }

    @Override
    protected void afterLoadReport() {
        if (noEntity()) {
            return;
        }
        super.afterLoadReport();
        // Takes the cell snapshot right after the parent has loaded data, so the next save
        // compares against what was displayed.
        anchor();
        // 控制隐藏文本浮动区域
        if (TemplateFloatUtil.isTrue(ISHIDEFLOATTEXT, false, getApplicationType(), String.valueOf(getModelId()))) {
            FloatLogicImpl.hideArea(getSpreadModel(), "bar_txtfloat", getClientViewProxy(), false);
        }
        // 控制隐藏空值或零值浮动区域
        if (TemplateFloatUtil.isTrue(ISHIDEFLOATNULLORZERO, false, getApplicationType(), String.valueOf(getModelId()))) {
            FloatLogicImpl.hideArea(getSpreadModel(), "bar_nullzerofloat", getClientViewProxy(), false);
        }

    }


    @Override
    protected void initBtnState() {
        if (noEntity()) {
            getView().setVisible(false, "toolbarap");
            return;
        } else {
            getView().setVisible(true, "toolbarap");
        }
        if (!isCsl() && !isCSTE()) {
            getView().setVisible(false, all);
            getView().setVisible(true, rpt);
        } else {
            getView().setVisible(false, all);
            getView().setVisible(true, cs);
            //加工录入控制采集按钮的显示
            if (ConfigServiceHelper.getBoolParam(getModelId(), "isConInput")
                    || ConfigServiceHelper.getBoolParam(getModelId(), "isConInputWithOutDim")) {
                getView().setVisible(true, "btn_datacollect");
            }
            configControl();
        }
        //采集、集成执行按钮显示控制
        getView().setVisible(!ObjectUtils.isEmpty(getSchemeIds()), new String[]{BTN_SCHEMECOLLECT, BTN_COLLECT});
        //隐藏excel导入导出及数据追踪按钮
        getView().setVisible(false, new String[]{"ebimport", "ebexport", "btn_datatrace"});
        super.initBtnState();
        boolean isOnlyRead = false;
        String orgPermValue = (String) getView().getFormShowParameter().getCustomParam("orgpermvalue");
        // The page is read-only when the "orgpermvalue" parameter equals the string form of
        // READONLY's value, or when a usage-query template is open.
        if (String.valueOf(PermEnum.READONLY.getValue()).equals(orgPermValue) || isUsageQueryTemplate()) {
            isOnlyRead = true;
        }

        if (isOnlyRead) {
            getView().setEnable(false, "btn_save", "btn_batchoprt", "btn_allcomplete", "btn_allweaving",
                    "btn_allcommit", "btn_allback", "btn_allclean", "btn_ybcarried", "allclean", "floatmember",
                    "btn_ybcarried", BTN_SCHEMECOLLECT, "bar_formulaview", "bar_formulalogview", "bar_cvtformulaview",
                    "btn_copyhis");
        }
        // Each blacklisted feature hides only its own button: CMTra the convert button, CMMI
        // scheme collection, CMlist the Excel/EPM button.
        if (BlackListUtils.hasFeatureInCm("CMTra")) {
            getView().setVisible(false, "btn_convert");
        }
        if (BlackListUtils.hasFeatureInCm("CMMI")) {
            getView().setVisible(false, BTN_SCHEMECOLLECT);
        }
        if (BlackListUtils.hasFeatureInCm("CMlist")) {
            getView().setVisible(false, "btn_openexcel");
        }
        if (ConfigServiceHelper.isHwApp()) {
            getView().setVisible(false, new String[]{"btn_datacollect", "linkquery", "btn_ybcarried", "btn_copyhis", "btn_convert"});
            getView().setVisible(false, new String[]{"btn_batchoprt"});
        } else {
            getView().setVisible(false, new String[]{"btn_link_integration"});
        }
        // The entity id from the current parameters is parsed as a long and mapped to its base
        // member before the org's own template is looked up; a missing entity entry fails here.
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
        DynamicObject orgTemplate = MyTemplateUtil.getOwnOrgTemplate(getTemplateModel(), orgId);
        // Since && binds tighter than ||, the formula-log button is hidden when the new-template
        // option is off, or when the org has its own template whose data is not empty.
        if (!ConfigServiceHelper.getBoolParam(getModelId(), "isSupportNewMytemplate") || orgTemplate != null && !StringUtils.isEmpty(orgTemplate.getString("data")))
            getView().setVisible(false, "bar_formulalogview");

    }


    @Override
    protected ReportModelTypeEnum getLoadReportModelType() {
        return ReportModelTypeEnum.REPORT;
    }

    @Override
    protected void actionRefresh() {
        super.actionRefresh();
        anchor();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_refresh":
                // While "isTop" is in the page cache, the thread cache gets "isTop" = "0" for this
                // request before the refresh runs.
                if (null != getPageCache().get("isTop")) {
                    ThreadCache.put("isTop", "0");
                }
                // Drops pending close-page and convert-change confirmation flags before
                // refreshing.
                getPageCache().remove("isClosePageConfirm");
                getPageCache().remove("before_convert_change_confirm");
                refresh();
                controlSpreadStyle(null);
                break;
            case "btn_modify":
                // Re-selects the tab stored under "tabkey_selected" and reloads the report.
                super.switchTab(getPageCache().get("tabkey_selected"));
                super.loadReport();
                break;
            case "btn_offset":
                // Offset needs both an audit-trail dimension and ATTotal as the selected member;
                // otherwise only a tip is shown.
                if (isExistAuditTrailDimension() && isATTotal()) {
                    // The "Offset" thread-cache flag marks this request, and the spread model is
                    // dropped from both caches so the next read cannot return the stale one.
                    ThreadCache.put("Offset", true);
                    getPageCache().remove(KEY_SPREAD_MODEL);
                    ThreadCache.remove(KEY_SPREAD_MODEL);
                    // The tab model is reset to the template's report spread JSON and data, then
                    // cached.
                    getCurrentTabModel().setSpreadJson(getTemplateModel().getRptSpreadJson(), getTemplateModel().getRptData());
                    getCurrentTabModel().cache();
                    // A new spread manager is built from the template's report data but keeps the
                    // current filter and the first sheet's "dataunit" object, so the view point
                    // and data unit survive the reset before the schema is reloaded and values are
                    // pushed to the client.
                    SpreadManager newsm = JsonSerializerUtil.toSpreadManager(getTemplateModel().getRptData());
                    newsm.setFilter(getSpreadModel().getFilter());
                    newsm.getBook().getSheet(0).getUserObject().put("dataunit", getEffectiveSheet()
                            .getUserObject("dataunit"));
                    spread = newsm;
                    reloadReportSchema();
                    refreshReport();
                    updateClientSpreadValues();
                    // The message chosen depends on whether a "cwp" entry is in the thread cache
                    // after the reload.
                    if (null != ThreadCache.get("cwp")) {
                        getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002", "CslReportProcessPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u62a5\u8868\u6ca1\u6709\u6307\u5b9a\u62b5\u9500\u5217\u6216\u4e0d\u5b58\u5728\u53ef\u5220\u9664\u7684\u5df2\u62b5\u9500\u884c\u3002", "CslReportProcessPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    }
                    // Re-anchors because the offset rebuilt the displayed cells.
                    anchor();
                } else {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u5207\u6362\u5230\u6570\u636e\u6c47\u603b", "CslReportProcessPlugin_5", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_allclean":
                actionAllClean();
                break;
            // Both collect buttons share one flow, and its list dialog always reports back under
            // BTN_SCHEMECOLLECT.
            case BTN_SCHEMECOLLECT:
            case BTN_COLLECT:
                actionSchemeCollect();
                break;
            case "bar_formulaview":
                beforeShowFormulaView();
                break;
            case "bar_formulalogview":
                beforeShowFormulaLogView();
                break;
            case "bar_cvtformulaview":
                beforeShowCvtFormulaView();
                break;
            case "btn_extdata2olap":
                // Runs the external-data business rules, then refreshes so their results appear in
                // the sheet.
                execExtData2OlapBizRule();
                refresh();
                break;
            case "btn_openexcel":
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u786e\u4fdd\u5df2\u5b89\u88c5WPS\u6216Office\u548c\u6700\u65b0\u7248\u672c\u7684EPM\u5ba2\u6237\u7aef\uff0c\u5982\u65e0\u6cd5\u6253\u5f00\u8bf7\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u3002",
                        "ReportListPlugin_90", "fi-bcm-formplugin",
                        new Object[]{}));
                // Builds the report descriptor for the current template only, turns it into an EPM
                // client URL and hands that URL to the browser as a download.
                JSONObject reportObject = getEPMReportObject(Lists.newArrayList(getTemplateId()));
                String epmUrl = EPMUtils.getEPMUrl(getApplicationType().index, getModelId(), reportObject);
                getView().download(epmUrl);
                break;
            default:
                break;
        }
        // Whenever the annotation tab shows "attachment", the panel is reloaded after the click.
        Tab reporttab = getControl("annotatetab");
        if ("attachment".equals(reporttab.getCurrentTab())) {
            showAttachmentPanel();
        }
    }

    /*构建启动EPM客户端所需的报表参数*/
    private JSONObject getEPMReportObject(List<Long> selectTemplateIds) {
        // Each of entity, scenario, year, period and currency must be present in the view-point
        // pairs, since only their ids (p1) are read.
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Long orgId = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber()).p1;
        Long sceneId = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber()).p1;
        Long yearId = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber()).p1;
        Long periodId = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber()).p1;
        Long currencyId = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber()).p1;
        String isonlyquery = (String) getView().getFormShowParameter().getCustomParam("isonlyquery");
        JSONObject reportObject = new JSONObject();
        reportObject.put("ReportIds", selectTemplateIds);
        reportObject.put("EntityId", orgId);
        reportObject.put("YearId", yearId);
        reportObject.put("PeriodId", periodId);
        reportObject.put("CurrencyId", currencyId);
        reportObject.put("ScenarioId", sceneId);
        // ReportFormType is 0 when "isonlyquery" is the string "true" and 1 otherwise, including
        // when the parameter is absent.
        reportObject.put("ReportFormType", "true".equals(isonlyquery) ? 0 : 1);
        return reportObject;
    }


    protected void execExtData2OlapBizRule() {
        // Stops when rules are not to run, when the commit setting says not to run button rules,
        // or when no rule parameter can be built (for example on pages without an entity).
        if (!willExecuteBizRule()) {
            return;
        }
        //智能合并勾选不执行时不执行按钮点击规则
        if (isCommitNotExcuteRule()) {
            return;
        }
        BizRuleExecParam param = getBizRuleExecParam();
        if (null == param) {
            return;
        }
        Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
        Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
        String processNumber = processMemberPair.p2;
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        // 当前节点对应的本位币
        DynamicObject currencyDynaObj = getCurrencyDynaByOrgId((Long) idMap.get(DimTypesEnum.ENTITY), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
                Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));

        // Selected process EIRpt, ERAdj or ERpt with the view currency equal to the org's currency
        // runs two passes, first EIRpt and then ERAdj, whichever of the three was selected; the
        // IRpt, RAdj or Rpt group with a different currency runs IRpt then RAdj; any other case
        // runs once with the original parameter.
        if (((processNumber.equals("EIRpt") || processNumber.equals("ERAdj") || processNumber.equals("ERpt"))
                && currencyMemberPair.p2.equals(currencyDynaObj.getString(NUMBER)) ) ) {
            log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
            // Each pass rebuilds the rule parameter for its fixed process, so the rules run
            // against EIRpt and ERAdj rather than the member chosen on the page.
            param = getBizRuleExecParam("EIRpt");
            log.info("Report_ExtData2OlapBizRule, EIRpt exec start");
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_ExtData2OlapBizRule, EIRpt exec end");

            param = getBizRuleExecParam("ERAdj");
            log.info("Report_ExtData2OlapBizRule, ERAdj exec start");
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_ExtData2OlapBizRule, ERAdj exec end");
        } else if ((processNumber.equals("IRpt") || processNumber.equals("RAdj") || processNumber.equals("Rpt"))
                && !currencyMemberPair.p2.equals(currencyDynaObj.getString(NUMBER))) {
            log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
            // Example: process RAdj with a view currency different from the org's currency reaches
            // this branch and runs IRpt, then RAdj.
            param = getBizRuleExecParam("IRpt");
            log.info("Report_ExtData2OlapBizRule, IRpt exec start");
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_ExtData2OlapBizRule, IRpt exec end");

            param = getBizRuleExecParam("RAdj");
            log.info("Report_ExtData2OlapBizRule, RAdj exec start");
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_ExtData2OlapBizRule, RAdj exec end");
        } else {
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
        }
    }

    /**
     * 获取公式sm和json并打开公式查看界面
     */
    private void beforeShowFormulaView() {
        // The client is asked for the spread JSON and answers through invokeAction naming
        // showFormulaView, which then receives that JSON; the other two formula views use the same
        // round trip.
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showFormulaView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    /**
     * 打开公式查看弹出界面
     */
    public void showFormulaView(String json) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tempformula_view");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(getSpreadModel()));
        formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(getTemplateModel()));
        formShowParameter.setCustomParam("json", json);
        formShowParameter.setCustomParam("isreport", true);
        formShowParameter.setCustomParam("orgNum", this.getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY));
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
        formShowParameter.setCustomParam("orgid", Long.toString(orgId));
        formShowParameter.setCustomParam("tmpid", String.valueOf(getTemplateId()));
        formShowParameter.setCustomParam("modelNumber", getModelNumber());
        formShowParameter.setCustomParam("period", this.getCurrentReportCommonParam("number").get(DimTypesEnum.PERIOD));
        formShowParameter.setCustomParam("year", this.getCurrentReportCommonParam("number").get(DimTypesEnum.YEAR));
        formShowParameter.setCustomParam("reportStatus", getCurrentReportStatus());
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_tempformula_view"));
        getView().showForm(formShowParameter);
    }

    private void beforeShowFormulaLogView() {
        // Same round trip as the formula view, calling back showFormulaLogView.
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showFormulaLogView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    /**
     * The incoming JSON is replaced: formulas are resolved per cell for the base org from the
     * template's report data (design data when that is empty) and merged into the template's
     * report spread JSON for the first sheet's name.
     */
    public void showFormulaLogView(String json) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_formula_log_view");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
        String orgNumber = getCurrentReportCommonParam4StringKey("number").get(DimTypesEnum.ENTITY.getNumber()).toString();
        String spreadSerial = StringUtils.isNotEmpty(getTemplateModel().getRptData()) ? getTemplateModel().getRptData() : getTemplateModel().getData();
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
        List<Cell> cells = SpecialCalLogic.replaceFormulaFromCell(sm, getTemplateModel().getModelId(), getTemplateModel().getId(), orgId, true);
        json = getTemplateModel().getRptSpreadJson();
        json = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), json);
        formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(sm));
        formShowParameter.setCustomParam("json", json);
        formShowParameter.setCustomParam("reportStatus", getCurrentReportStatus());
        formShowParameter.setCustomParam("templateId", getTemplateModel().getId());
        formShowParameter.setCustomParam("orgId", Long.toString(orgId));
        formShowParameter.setCustomParam("orgNumber", orgNumber);
        formShowParameter.setCustomParam("periodId", this.getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
        formShowParameter.setCustomParam("yearId", this.getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
        formShowParameter.setCustomParam("scenarioId", this.getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        getView().showForm(formShowParameter);
    }

    @Override
    protected void lockToolbar(boolean success) {
        getView().setEnable(success, "btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_batchoprt",
                "btn_check", "btn_datacollect", "btn_modify", "btn_checkupchk", "btn_selectdynaitem", "btn_postil",
                "btn_convert", "btn_dataunit", "linkquery", "query_export", "btn_datatrace", "btn_more",
                "btn_more_normal", "btn_calculate", "btn_refresh", "ebexport", "ebimport");
    }

    private void beforeShowCvtFormulaView() {
        // Same round trip again, calling back showCvtFormulaView.
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showCvtFormulaView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    /**
     * Passes the serialized template and spread models plus the client JSON; the target scenario
     * is only added when the page's data entity has a bcm_scenemembertree field.
     */
    public void showCvtFormulaView(String json) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tempcvtformula_view");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
        formShowParameter.setCustomParam(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(getSpreadModel()));
        if (getModel().getDataEntityType().getProperties().containsKey("bcm_scenemembertree")) {
            DynamicObject scenario = (DynamicObject) getModel().getValue("bcm_scenemembertree");
            formShowParameter.setCustomParam("convert2scenarioid", scenario.getString("id"));
            formShowParameter.setCustomParam("convert2scenarionumber", scenario.getString("number"));
        }
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("json", json);
        getView().showForm(formShowParameter);
    }

    /**
     * 返回模型编码
     */
    public String getMoreModelNumber() {
        // Loads the bcm_model row for the current model id and returns its number; name is
        // selected but not read.
        QFBuilder qfBuilder = new QFBuilder();
        String qfilter = "name,number";
        qfBuilder.add(new QFilter("id", "=", getModelId()));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_model", qfilter, qfBuilder.toArray());
        return dynamicObject.getString("number");
    }

    /**
     * Every filter below edits the list in place, so their order decides what each one sees.
     */
    private List<Long> getSchemeIds() {
        Long modelid = getModelId();
        // 添加多版本支持
        Collection<Long> allVersionTemplateIds = TemplateUtils
                .getAllVersionTemplateIds(Sets.newHashSet(getTemplateId()));
        // 查询模板关联的方案
        List<Long> schmeIds = IntegrationUtil.querySchemeIdsByTemplateIds(modelid, Sets.newHashSet(allVersionTemplateIds));
        // 追加EAS升级NG的方案
        schmeIds.addAll(IntegrationUtil.querySchemeIdsByEAS2NG(modelid));
        // 按方案指定组织过滤
        filterSchemeAssignOrg(schmeIds);
        // 按场景和采集日期过滤
        filterSchemeByScenarioAndDate(schmeIds);
        // 过滤掉不支持报表按钮采集的方案
        filterSchemeSupportSingleRptCollect(schmeIds);
        return schmeIds;
    }

    private void actionSchemeCollect() {
        // Each check throws KDBizException, which aborts the action before any dialog opens.
        Long modelid = getModelId();
        // 校验组织数据期间是否开启
        handlePeriodManager(modelid);
        // 方案范围，组织的写入权限
        checkOrgMemberPerm(modelid);
        // 合并节点需切换至CSTE过程
        checkProcess();
        // 校验组织的智能合并流程是否已提交或归档
        checkMergeECFlowstatusOfOrg(modelid);

        List<Long> schmeIds = getSchemeIds();
        // Opens a single-select modal list F7 of 960 by 580 restricted to the surviving scheme
        // ids; the selection returns to closedCallBack under "btn_schemecollect".
        if (schmeIds.size() > 0) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setMultiSelect(false);
            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            openStyle.setInlineStyleCss(css);
            showParameter.setBillFormId("bcm_isscheme");
            showParameter.setShowTitle(false);
            showParameter.setMultiSelect(false);
            showParameter.setLookUp(true);
            showParameter.setCustomParam("modelid", modelid);
            // 使用集成专用的列表F7
            showParameter.setFormId("bcm_inte_listf7");
            ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("id", "in", schmeIds));
            showParameter.getListFilterParameter().setQFilters(filters);
            showParameter.setCloseCallBack(new CloseCallBack(this, "btn_schemecollect"));
            getView().showForm(showParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u652f\u6301\u5355\u8868\u91c7\u96c6\u7684\u96c6\u6210\u65b9\u6848\u9700\u8981\u6267\u884c\u3002",
                    "CslReportProcessPlugin_12",
                    "fi-bcm-formplugin", new Object[]{}));
        }
    }

    private void filterSchemeSupportSingleRptCollect(List<Long> schmeIds) {
        // An empty list returns at once without querying.
        if (schmeIds.size() <= 0) {
            return;
        }
        // Only schemes whose source system is EAS reporting or EAS accounting are kept; the list
        // is rebuilt from the loaded rows, so ids with no matching row disappear.
        QFBuilder qf = new QFBuilder("id", "in", schmeIds);
        // 按来源系统过滤，仅保留EAS报表、EAS账务产品
        qf.add("issrc.number", "in", new String[]{IntegrateProductEnum.EASREPProduct.getNumber(),
                IntegrateProductEnum.EASACCProduct.getNumber()});
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_isscheme", "id", qf.toArray());
        schmeIds.clear();
        for (DynamicObject dyn : dyns) {
            schmeIds.add(dyn.getLong("id"));
        }
    }

    private void handlePeriodManager(Long modelid) {
        // 开启按期间管理参数
        boolean periodManage = ConfigServiceHelper.getBoolParam(modelid, "CM012");
        // 开启按期间管理时，需校验当前组织的数据期间状态
        if (periodManage) {
            Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();

            // 当前报表所在的组织
            Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
            // 当前报表所在的场景
            Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
            // 当前报表所在的期间
            Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
            // 当前报表所在的年度
            Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());

            // The status is looked up by entity number plus scenario, year and period ids; a null
            // result is treated the same as closed.
            Boolean dataStatus = PeriodSettingHelper.checkPeriodStatus(modelid, entityPair.p2, scene.p1,
                    yearPair.p1, periodPair.p1, "datastatus");

            // 数据期间未开启或已关闭时不允许操作
            if (dataStatus == null || !dataStatus) {
                throw new KDBizException(
                        ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u6570\u636e\u671f\u95f4\u672a\u5f00\u542f\u6216\u5df2\u5173\u95ed\uff0c\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c\u3002",
                                "CslReportProcessPlugin_21",
                                "fi-bcm-formplugin", new Object[]{}));
            }
        }
    }

    private void checkMergeECFlowstatusOfOrg(Long modelid) {
        // Each of entity, scenario, period, year and currency must be in the view-point pairs.
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        // 当前报表所在的组织
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        // 当前报表所在的场景
        Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
        // 当前报表所在的期间
        Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
        // 当前报表所在的年度
        Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
        // 当前视点中的币别
        Pair<Long, String> currencyPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber());

        /**
         * 如果不为EC则需要校验数据对应的本位是否存在提交或者归档
         */
        Pair<Long, String> currencyRealPair = currencyPair;
        // For any view currency other than EC, the comparison currency becomes the org's own
        // currency from the dimension service.
        if (!"EC".equals(currencyPair.p2)) {
            Map<Long, Pair<Long, String>> currencyDynaByOrgId = DimensionServiceHelper.getCurrencyDynaByOrgIds(modelid, new Long[]{entityPair.p1});
            currencyRealPair = Pair.onePair(currencyDynaByOrgId.get(entityPair.p1).p1, currencyDynaByOrgId.get(entityPair.p1).p2);
        }

        // 获取当前组织的归档、提交的组织
        Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(modelid, scene.p1, yearPair.p1, periodPair.p1, new Long[]{entityPair.p1});

        // 如果存在智能合并数据状态为提交或归档，则进行提示，不能执行采集。
        if (orgSet.size() > 0) {
            // Collection is blocked only when some org's merge flow is submitted or archived and
            // the view currency is EC, DC or equal to the org's own currency; for example a view
            // currency that differs from the org's currency passes even then.
            if ("EC".equals(currencyPair.p2) || "DC".equals(currencyPair.p2) || currencyRealPair.p2.equals(currencyPair.p2)) {
                throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u62a5\u8868\u7684\u667a\u80fd\u5408\u5e76\u9ed8\u8ba4\u5e01\u6d41\u7a0b\u5df2\u63d0\u4ea4\u6216\u5df2\u5f52\u6863\uff0c\u4e0d\u80fd\u6267\u884c\u91c7\u96c6\u3002",
                        "CslReportProcessPlugin_13",
                        "fi-bcm-formplugin", new Object[]{}));
            }
        }
    }

    private void checkOrgMemberPerm(Long modelid) {
        // 方案范围，组织的写入权限
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        // When the model is in the user's limited-model set the check ends here; otherwise the
        // current entity id must be among the entity members the user may write.
        if (modelIds.contains(modelid)) {
            return;
        }
        // 当前报表所在的组织
        Pair<Long, String> entityPair = getCurrentReportCommonParam4Pair().get(SysDimensionEnum.Entity.getNumber());
        // dimension id
        Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelid, DimEntityNumEnum.ENTITY.getNumber());
        // wriable perm org id set
        Set<Long> writePermissionIds = MemberPermHelper.getWritePermissionIds("bcm_entitymembertree", orgDimId, modelid);

        // 当前报表所在的组织是否在满足写入权限列表
        if (!writePermissionIds.contains(entityPair.p1)) {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u65e0\u6b64\u7ec4\u7ec7\u6570\u636e\u5199\u5165\u6743\u9650\uff0c\u4e0d\u80fd\u6267\u884c\u91c7\u96c6\u3002",
                    "CslReportProcessPlugin_14",
                    "fi-bcm-formplugin", new Object[]{}));
        }
    }

    private void checkProcess() {
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        // 当前报表所在的组织
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        // 当前报表所在的组织是否为叶子节点
        IDNumberTreeNode org = MemberReader.findEntityMemberById(getModelNumber(), entityPair.p1);
        // Leaf orgs always pass; a non-leaf org passes only when the Process member in the view is
        // CSTE.
        if (!org.isLeaf()) {
            Map<String, String> commonMap = getCommonMemberMap();
            String process = commonMap.get("Process");
            if (!"CSTE".equals(process)) {
                throw new KDBizException(
                        ResManager.loadKDString("\u5408\u5e76\u8282\u70b9\u96c6\u6210\u53d6\u6570\uff0c\u8fc7\u7a0b\u7ef4\u9700\u5207\u6362\u81f3CSTE\u3002",
                                "CslReportProcessPlugin_27",
                                "fi-bcm-formplugin", new Object[]{}));
            }
        }
    }

    /**
     * 按场景和采集日期过滤方案
     */
    private void filterSchemeByScenarioAndDate(List<Long> schemeIds) {
        // Uses member numbers, and passes period before year to IntegrationUtil.
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        String scenario = map.get(DimTypesEnum.SCENARIO).toString();
        String year = map.get(DimTypesEnum.YEAR).toString();
        String period = map.get(DimTypesEnum.PERIOD).toString();
        IntegrationUtil.filterSchemeByScenarioAndDate(getModelId(), scenario, period, year, schemeIds);
    }

    /**
     * 方案指定部门（组织）进行的过滤
     */
    public void filterSchemeAssignOrg(List<Long> schmeIds) {
        // An empty list returns at once without querying.
        if (schmeIds.size() <= 0) {
            return;
        }
        // 方案指定部门(组织)
        String selectProperties = "scheme,entity,property,propertyvalue,range";
        DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties,
                new QFilter("scheme", "in", schmeIds).toArray());

        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        // 当前报表所在的组织
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        Set<Long> temp = new HashSet<>();

        // A scheme is kept when any of its assignment rows expands, through its range, to a member
        // whose number equals the current entity's; schemes with no matching row, and all rows
        // without a scheme, drop out.
        for (DynamicObject schemeAssign : schemeAssignEntitys) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");
            DynamicObject schemeDyn = schemeAssign.getDynamicObject("scheme");
            if (schemeDyn != null) {
                Long mId = 0L;
                String mnumber = null;
                boolean isCustom = false;
                // 处理自定义属性
                if (entity == null) {
                    // 自定义属性去匹配
                    isCustom = true;
                    DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
                    if (ObjectUtils.isEmpty(propertyvalue)) {
                        continue;
                    }
                    mId = propertyvalue.getLong("id");
                    mnumber = propertyvalue.getString("number");
                } else {
                    mId = entity.getLong("id");
                    mnumber = entity.getString("number");
                }
                // For example a row rooted at parent P whose range expands to include child C
                // keeps the scheme while C is the current entity.
                MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
                        RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, getModelId());
                rangItem.matchItems(c -> {
                    if (kd.bos.dataentity.utils.StringUtils.equals(entityPair.p2, c.number)) {
                        temp.add(schemeDyn.getLong("id"));
                    }
                });
            }
        }
        // The list is replaced by the matched ids, deduplicated by the set.
        schmeIds.clear();
        schmeIds.addAll(temp);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // On consolidation pages, a change to the audit-trail field or the shortcut selector
        // re-evaluates offset visibility.
        if (isCsl()) {
            String key = e.getProperty().getName();
            if (key.equals(DimEntityNumEnum.AUDITTRIAL.getEntityNum()) || "shortcut_select".equals(key)) {
                getView().setVisible(isATTotal(), new String[]{"btn_offset"});
            }
        }
        // The template-update tip and mutex control run after every property change.
        showTipsUpdateTemplate();
        mutexControl();
    }

    @Override
    protected void updateClientSpreadValues() {
        super.updateClientSpreadValues();
        // Re-anchors on consolidation pages once client values are updated.
        if (isCsl()) {
            anchor();
        }
    }

    @Override
    public void actionSave() {
        // checkPerm comes first, and a failed model check stops the save with the loading mask
        // removed.
        checkPerm("btn_save");
        // 模型校验不通过时不保存
        if (checkmodelWhenSave()) {
            getView().hideLoading();
            return;
        }
        // For consolidation with ATTotal the client is only asked for its spread JSON here; the
        // save itself happens in actionSaveSpreadJson when that JSON comes back.
        if (isCsl() && isATTotal()) {
            log.startWatch();
            try {
                invokeSaveSpreadJsonEvent();
            } catch (Throwable t) {
                // "isSaveFail" in the page cache records the failure for later steps.
                getPageCache().put("isSaveFail", "true");
                getView().showErrorNotification(t.getMessage());
                log.error("actionSave------------" + ThrowableHelper.toString(t));
            }
        } else {
            super.actionSave();
            // The CSTE chain runs only when the merge setting's data source is CSTE.
            if (isCSTE() && checkMergeDataSource()) {
                // If CT is stored dynamically, CSTE's ATTotal goes straight to IRpt; otherwise it
                // is copied into CT's EntityInput, aggregated to CT's ATTotal, and only then run
                // into IRpt, because each run reads the source's ATTotal.
                if (MemberReader.isDynamicStorageType(getModelNumber(), PresetConstant.PROCESS_DIM, "CT")) {
                    runAuditTrailProcess("CSTE", "IRpt");
                } else {
                    runAuditTrailProcess("CSTE", "CT");
                    execAggRule2ATTotal("CT");
                    runAuditTrailProcess("CT", "IRpt");
                }
                Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
                // After the chain, the Rpt conversion status is reset for the current org,
                // scenario, year and period.
                ConvertStatusHelper.resetConvertStatus(getModelId(), getCurrentOrgId(),
                        Long.parseLong(idMap.get(DimTypesEnum.SCENARIO).toString()),
                        Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
                        Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()),
                        "Rpt");
            }
        }
    }

    @Override
    public void actionSaveSpreadJson(String spreadJson) {
        boolean isSuccess;
        try {
            saveRecord(spreadJson);
            if (isCsl() && isATTotal()) {
                getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f",
                        "CslReportProcessPlugin_6",
                        "fi-bcm-formplugin", new Object[]{}));
            }
            anchor();
            setModified(false);
            isSuccess = true;
        } catch (Throwable t) {
            getPageCache().put("isSaveFail", "true");
            getView().showErrorNotification(t.getMessage());
            log.error("actionSave------------" + ThrowableHelper.toString(t));
            isSuccess = false;
        }
        String selectKey = getPageCache().get("tabkey_selected");
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        // A pending tab switch shows as a cached selected key that differs from the manager's
        // current tab; success refreshes, and failure restores the last tab without firing the tab
        // listener.
        if (tabInfo != null && selectKey != null && !selectKey.equals(tabInfo.getTabKey())) {
            if (isSuccess) {
                actionRefresh();
            } else {
                // 保存失败切回原来的页签
                String tabkey = getPageCache().get(TABKEY_LASTSELECTED);
                getPageCache().put("tabkey_selected", tabkey);
                getPageCache().remove(TABKEY_LASTSELECTED);
                Tab tab = getControl("reporttab");
                // 设置, 切换时,不触发tab切换事件
                getPageCache().put(FIRE_TAB_SELECT_LISTENER, "true");
                tab.activeTab(tabkey);
            }
        } else if (isSuccess) {
            actionRefresh();
            controlSpreadStyle(null);
        }
        getView().hideLoading();
        afterSaveReportData();
        // 关闭页面时确认保存后，关闭页面
        if (isTrueFlagInCache("isClosePageConfirm")) {
            getView().close();
            getPageCache().remove("isClosePageConfirm");
        }
        //保存后继续待切换的页签
        afterSwitchChangeValue(false);

        String shortcutchangevalues = getPageCache().get("shortcutchangevalue");
        if (shortcutchangevalues != null) {
            // Only the first ";"-separated part is reloaded; for example "a;b" loads "a".
            String[] value = shortcutchangevalues.split(";");
            loadReportDataSelectScheme(value[0], true);
            getPageCache().remove("shortcutchangevalue");
        }
        // 保存后继续完成操作
        if (getPageCache().get("afsa_cmp") != null) {
            complete();
            getPageCache().remove("afsa_cmp");
        }
        // 清除isTop标识
        if (getPageCache().get("isTop") != null) {
            getPageCache().remove("isTop");
        }
    }

    private void saveRecord(String spreadJson) {
        saveReportRecord(spreadJson, null, false);
    }

    @Override
    protected BizRuleExecParam getBizRuleExecParam() {
        if (noEntity()) {
            return null;
        }
        BizRuleExecParam p = super.getBizRuleExecParam();
        // Consolidation with ATTotal adds CWP as an extra audit-trail parameter.
        if (isCsl() && isATTotal() && null != p) {
            p.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"CWP"}); // 自动抵消分录
        }
        return p;
    }

    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        // A set flag swallows this one event and is cleared, so the next tab event is handled
        // normally.
        if (isTrueFlagInCache(FIRE_TAB_SELECT_LISTENER)) {
            getPageCache().remove(FIRE_TAB_SELECT_LISTENER);
            return;
        }
        // Unsaved changes on an editable, permitted, non-MSN template park the target tab and ask
        // to save; afterSwitchChangeValue finishes the switch later.
        if (isModified() && !isView() && getTemplateModel().getTemplateType() != TemplateTypeEnum.MSN.getType() && isHasPerm()) {
            getPageCache().put(READYTOSELECT, evt.getTabKey());
            this.showConfirm(ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u53d1\u751f\u53d8\u5316,\u662f\u5426\u8fdb\u884c\u4fdd\u5b58\uff1f",
                    "AbstractMultiReportPlugin_16",
                    "fi-bcm-formplugin", new Object[]{}), "change_confirm");
        } else {
            checkRep = true;
            super.reportTabSelected(evt);
            if (isCsl()) {
                // On consolidation pages the newly selected key is remembered so a failed save can
                // return to it.
                getPageCache().put(TABKEY_LASTSELECTED, getPageCache().get("tabkey_selected"));
            }
            mutexControl();
        }
    }

    @Override
    protected void showTipsUpdateTemplate() {
        Object type = getView().getFormShowParameter().getCustomParam("processtype");
        if (null != type && "rpt".equals(type.toString())) {
            Date modifyTime = getTemplateModel().getModifyTime();
            ReportTabInfo reportTabInfo = getCurrentReportTabInfo();
            Object reportId = reportTabInfo.getReportId();
            if (reportId == null || LongUtil.toLong(reportId) == 0L) {
                return;
            }
            DynamicObject object = null;
            // A report that fails to load leaves object null, so no tip appears.
            try {
                object = BusinessDataServiceHelper.loadSingle(reportId, "bcm_reportentity", "modifytime,reportstatus");
            } catch (Exception e) {
                // 加载失败时不提示
            }

            if (object != null) {
                Date date = object.getDate("modifytime");
                // The tip shows for 3000 only when the report is neither committed nor completed
                // and the template was modified after the report.
                if (!ReportStatusEnum.COMMIT.status().equals(object.getString("reportstatus")) && !ReportStatusEnum.COMPLETE.status().equals(object.getString("reportstatus")) && modifyTime.after(date)) {
                    getView().showTipNotification(ResManager.loadKDString("\u62a5\u8868\u6a21\u677f\u5df2\u66f4\u65b0\uff0c\u5efa\u8bae\u9000\u51fa\u7f16\u5236\u9875\u9762\uff0c\u5728\u7f16\u5236\u5217\u8868\u754c\u9762\u5bf9\u62a5\u8868\u8fdb\u884c\u72b6\u6001\u91cd\u7f6e\uff0c\u83b7\u53d6\u6700\u65b0\u7684\u6a21\u677f\u3002", "CslReportProcessPlugin_23", "fi-bcm-formplugin"), 3000);
                }
            }

        }
    }

    @Override
    protected void afterDealFloatData() {
        super.afterDealFloatData();
        if (isCsl()) {
            // Uses the parent's rule parameter, bypassing this class's override, so AutoCWP is
            // added instead of CWP before the save-time rules run.
            BizRuleExecParam param = super.getBizRuleExecParam();
            param.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"AutoCWP"});
            BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
            // Current cells are taken after the rules have run, so their results are part of the
            // aggregation scope.
            Map<String, Map<String, ? extends Object>> allData = getAllData();
            Map<String, String> commonMemberMap = this.getCommonMemberMap();
            // The snapshot is read from the page cache under OLD_DATA. When it is absent, oldData
            // stays null and only the current cells are scoped.
            Object oldDatacache = getPageCache().get(OLD_DATA);
            Map<String, Map<String, BigDecimal>> oldData = null;
            if (null != oldDatacache) {
                // The cached bytes are cast to the bucket map shape written by anchor().
                oldData = (Map<String, Map<String, BigDecimal>>) deSerializedBytes(oldDatacache.toString());
            }
            execATTotalAggScript(allData, oldData, commonMemberMap);
        }
    }

    @Override
    protected void saveCvtData2Null() {
        // Read-only views and processes other than IRpt or CS do nothing.
        if (!isView()) {
            String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            if (StringUtils.isNotEmpty(process) && ("IRpt".equals(process) || "CS".equals(process))) {
                Map<String, Map<String, ? extends Object>> allData = getAllData();
                Map<String, String> commonMemberMap = this.getCommonMemberMap();
                List<String> dimAll = getAllDim();
                // Under EC or DC the currency in the member map is replaced by the org's real
                // currency for this process, so the cleared cells are addressed in that currency.
                if (CurrencyEnum.EC.number.equals(commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber())) || CurrencyEnum.DC.number.equals(commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber()))) {
                    String entity = commonMemberMap.get(DimTypesEnum.ENTITY.getNumber());
                    String currencyNumber = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
                    String processNumber = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());

                    // 计算EC下对应的本币
                    Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getRealOrgInfo().p1, processNumber, currencyNumber, 0L, 0L);
                    commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
                }
                doCleanData(allData, commonMemberMap, dimAll);
            }
        }
    }

    /**
     * 根据组织编码查询币别
     */
    private DynamicObject getCurrencyDynaByOrgNum(String orgNum, String selectFields) {

        //根据orgNum查询org对象
        QFilter qFilter = new QFilter("number", "=", orgNum);
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "currency.number, model", new QFilter[]{qFilter});

        //查询币别
        QFilter filter1 = new QFilter("number", "=", org.getString("currency.number"));
        QFilter filter2 = new QFilter("model", "=", org.getLong("model"));
        DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", selectFields, new QFilter[]{filter1, filter2});

        return currency;
    }

    /**
     * 将当前报表数据汇总到ATTotal
     */
    @Override
    protected void execAggRule2ATTotal() {
        // Models without an audit-trail dimension skip the aggregation.
        if (!isExistAuditTrailDimension()) {
            return;
        }
        Set<String> members = new HashSet<>();
        Map<String, Map<String, ? extends Object>> newData = getAllData();
        Map<String, String> commonMemberMap = this.getCommonMemberMap();
        // Cell keys of all three buckets form the scope; an empty sheet returns without running a
        // script.
        members.addAll(newData.get(NUMBER).keySet());
        members.addAll(newData.get(TXT).keySet());
        members.addAll(newData.get(NUMBER_UNLEAF).keySet());
        if (members.isEmpty()) {
            return;
        }
        PairList<String, String> aggDims = new PairList<>();
        aggDims.addPair(PresetConstant.AUDITTRIAL_DIM, "ATTotal");
        AggScriptBuilder ss = new AggScriptBuilder("execAggRule2ATTotal", aggDims);
        // Every page and view-point member except audit trail becomes a one-member scope, then the
        // cell dimensions add their member sets; the script aggregates into ATTotal and updates
        // data status.
        commonMemberMap.forEach((d, m) -> {
            if (!PresetConstant.AUDITTRIAL_DIM.equals(d)) {
                ss.addDimensionScope(d, new String[]{m});
            }
        });
        getCrossDimMap(members).forEach((d, m) -> {
            if (!PresetConstant.AUDITTRIAL_DIM.equals(d)) {
                ss.addDimensionScope(d, m.toArray(new String[0]));
            }
        });
        ss.setNeedUpdateDataStatus(true);
        OlapServiceHelper.excuteAggScript(getModelNumber(), ss);
    }

    /**
     * Same aggregation with the process dimension pinned to BPNumber and excluded from the other
     * scopes; unlike the no-argument version it does not check for an audit-trail dimension.
     */
    protected void execAggRule2ATTotal(String BPNumber) {
        Set<String> members = new HashSet<>();
        Map<String, Map<String, ? extends Object>> newData = getAllData();
        Map<String, String> commonMemberMap = this.getCommonMemberMap();
        members.addAll(newData.get(NUMBER).keySet());
        members.addAll(newData.get(TXT).keySet());
        members.addAll(newData.get(NUMBER_UNLEAF).keySet());
        if (members.isEmpty()) {
            return;
        }
        PairList<String, String> aggDims = new PairList<>();
        aggDims.addPair(PresetConstant.AUDITTRIAL_DIM, "ATTotal");
        AggScriptBuilder ss = new AggScriptBuilder("execAggRule2ATTotal", aggDims);
        ss.addDimensionScope(PresetConstant.PROCESS_DIM, new String[]{BPNumber});
        commonMemberMap.forEach((d, m) -> {
            if (!PresetConstant.AUDITTRIAL_DIM.equals(d) && !PresetConstant.PROCESS_DIM.equals(d)) {
                ss.addDimensionScope(d, new String[]{m});
            }
        });
        getCrossDimMap(members).forEach((d, m) -> {
            if (!PresetConstant.AUDITTRIAL_DIM.equals(d) && !PresetConstant.PROCESS_DIM.equals(d)) {
                ss.addDimensionScope(d, m.toArray(new String[0]));
            }
        });
        ss.setNeedUpdateDataStatus(true);
        OlapServiceHelper.excuteAggScript(getModelNumber(), ss);
    }

    /**
     * 将源过程ATTotal的数据运行到目标过程的EntityInput
     */
    private void runAuditTrailProcess(String sourceBPNum, String targetBPNum) {
        // Builds "EntityInput at targetBPNum = ATTotal at sourceBPNum"; for example ("CSTE","CT")
        // copies CSTE's ATTotal into CT's EntityInput.
        RunScriptBuilder run = new RunScriptBuilder(getModelNumber());
        run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "EntityInput").addPair(PresetConstant.PROCESS_DIM, targetBPNum));
        run.appendEqualSign();
        run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "ATTotal").addPair(PresetConstant.PROCESS_DIM, sourceBPNum));
        run.endRunExpress();
        // View-point members are scoped first, then filter members for dimensions not already in
        // the view point, resolved from id to number.
        this.getCommonMemberMap().forEach((d, m) -> addRunScope(sourceBPNum, run, d, m));
        commonFilterMap().forEach((d, mid) -> {
            String dimnum = DimEntityNumEnum.getNumberByEntieyNum(d);
            // 在该视点维度存在，不需要再设置作用域
            if (!this.getCommonMemberMap().containsKey(dimnum)) {
                String m = MemberReader.findMemberById(getModelId(), d, mid).getNumber();
                addRunScope(sourceBPNum, run, dimnum, m);
            }
        });
        run.runScript();

    }

    private void addRunScope(String sourceBPNum, RunScriptBuilder run, String dimnum, String memnum) {
        // A translated currency is replaced by the org's currency for the source process; audit
        // trail and process are skipped because the expression fixes them.
        if (DimTypesEnum.CURRENCY.getNumber().equals(dimnum) && CurrencyTool.isTransCurrency(memnum)) {
            String cur = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getRealOrgInfo().p1, sourceBPNum, memnum, 0L, 0L).p2;
            run.addDimensionScope(DimTypesEnum.CURRENCY.getNumber(), new String[]{cur});
        } else if (!PresetConstant.AUDITTRIAL_DIM.equals(dimnum) && !PresetConstant.PROCESS_DIM.equals(dimnum)) {
            run.addDimensionScope(dimnum, new String[]{memnum});
        }
    }

    protected void anchor() {
        // Only consolidation pages take a snapshot, so other pages keep whatever was cached
        // before.
        if (isCsl()) {
            Map<String, Map<String, ? extends Object>> allData = getAllData();
            getPageCache().put(OLD_DATA, toByteSerialized(allData));
        }
    }

    /**
     * 新增抵销分录数据，下状态
     */
    private void execATTotalAggScript(Map<String, Map<String, ? extends Object>> newData,
                                      Map<String, Map<String, BigDecimal>> oldData, Map<String, String> commonMemberMap) {
        //新增抵销分录的变更表内和穿透，老数据要下状态
        Set<String> members = new HashSet<>();
        members.addAll(newData.get(NUMBER).keySet());
        members.addAll(newData.get(NUMBER_UNLEAF).keySet());
        if (oldData != null) {
            members.addAll(oldData.get(NUMBER).keySet());
            if (oldData.get(NUMBER_UNLEAF) != null) {
                members.addAll(oldData.get(NUMBER_UNLEAF).keySet());
            }
        }
        if (members.isEmpty()) {
            return;
        }
        PairList<String, String> aggDims = new PairList<>();
        aggDims.addPair(PresetConstant.AUDITTRIAL_DIM, "ATTotal");
        // Scope is built as in execAggRule2ATTotal, but under the script name "scope4Adjust".
        AggScriptBuilder ss = new AggScriptBuilder("scope4Adjust", aggDims);
        commonMemberMap.forEach((d, m) -> {
            if (!PresetConstant.AUDITTRIAL_DIM.equals(d)) {
                ss.addDimensionScope(d, new String[]{m});
            }
        });
        getCrossDimMap(members).forEach((d, m) -> {
            if (!PresetConstant.AUDITTRIAL_DIM.equals(d)) {
                ss.addDimensionScope(d, m.toArray(new String[0]));
            }
        });
        ss.setNeedUpdateDataStatus(true);
        OlapServiceHelper.excuteAggScript(getModelNumber(), ss);
    }

    /**
     * Turns cell keys into per-dimension member sets: "A:a1,B:b1" and "A:a2,B:b1" give A={a1,a2},
     * B={b1}, so the scope is the cross product of the sets; each pair must contain ':'.
     */
    private Map<String, Set<String>> getCrossDimMap(Set<String> crossDims) {
        Map<String, Set<String>> crossDimMap = new HashMap<>();
        crossDims.forEach(k -> {
            String[] pairs = k.split(",");
            for (String pair : pairs) {
                String[] member = pair.split(":");
                String d = member[0];
                String m = member[1];
                Set<String> set = crossDimMap.get(d);
                Set<String> members;
                if (set != null) {
                    members = set;
                } else {
                    members = new HashSet<>();
                    crossDimMap.put(d, members);
                }
                members.add(m);
            }
        });
        return crossDimMap;
    }

    /**
     * CS未转原币单元格清除
     */
    private void doCleanData(Map<String, Map<String, ? extends Object>> allData, Map<String, String> commonMemberMap,
                             List<String> dimAll) {
        Set<String> cells = new HashSet<>(16);
        cells.addAll(allData.get(NUMBER).keySet());
        cells.addAll(allData.get(NUMBER_UNLEAF).keySet());
        cells.addAll(allData.get(TXT).keySet());
        if (cells.isEmpty()) {
            return;
        }
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{measure});
        info.setDimensions(dimAll.toArray(new String[0]));
        CellSet cellSets = new CellSet(dimAll.toArray(new String[0]), new String[]{measure});
        // The conversion-difference audit-trail member of the base conversion formula replaces
        // audit trail in every coordinate.
        String cvtAt = ConvertSchemeServiceHelper.getBaseConvertFormula(this.getModelId(), 0L).getCvtDiffAudittrial();
        cells.forEach(k -> {
            List<String> difMembers = new ArrayList<>(10);
            Map<String, String> memberMap = new HashMap<>(16);
            // Common members are copied first and cell members override them, so a cell's own
            // member wins on a shared dimension.
            memberMap.putAll(commonMemberMap);
            String[] ds = k.split(",");
            for (String dim : ds) {
                String[] pair = dim.split(":");
                memberMap.put(pair[0], pair[1]);
            }
            // Coordinates follow getAllDim order; a dimension in neither map yields null in its
            // slot.
            dimAll.forEach(d -> {
                if (d.equals(PresetConstant.AUDITTRIAL_DIM)) {
                    difMembers.add(cvtAt);
                } else {
                    difMembers.add(memberMap.get(d));
                }
            });
            cellSets.set(difMembers.toArray(new String[0]), measure, null);
        });
        OlapServiceHelper.saveData(info, cellSets, getModelNumber(), true, false);
    }

    private Map<String, String> getCommonMemberMap() {
        // Builds a fresh map each call, page members first and view-point members after, so a
        // view-point member overwrites a page member of the same dimension; callers may modify the
        // result.
        Map<String, String> commonMemberMap = new HashMap<>();
        getSpreadModel().getFilter().getPageDomain().getAllMembers()
                .forEach(m -> commonMemberMap.put(m.getDimension().getNumber(), m.getNumber()));
        getSpreadModel().getFilter().getViewPointDomain().getAllMembers()
                .forEach(m -> commonMemberMap.put(m.getDimension().getNumber(), m.getNumber()));
        return commonMemberMap;
    }

    private List<String> getAllDim() {
        // Dimension numbers of the model in dseq order, the order doCleanData uses for
        // coordinates.
        List<String> allDim = new ArrayList<>();
        QueryServiceHelper.query("bcm_dimension", "number", new QFilter[]{new QFilter("model", "=", getModelId())},
                "dseq").forEach(e -> allDim.add(e.getString("number")));
        return allDim;
    }

    /**
     * 收集数据区域单元格的值，以维度成员组合为键，按叶子数值、非叶子数值、文本分组
     */
    private Map<String, Map<String, ? extends Object>> getAllData() {
        Map<String, Map<String, ? extends Object>> data = new HashMap<>();
        Map<String, BigDecimal> numberData = new HashMap<>();
        Map<String, BigDecimal> unleafNumberData = new HashMap<>();
        Map<String, Object> txtData = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            // Each area range such as "B3:D10" is split into its two corners; index 1 of a point
            // is the row and index 0 the column.
            String[] range = p.getAreaRange().split(":");
            int[] startXY = ExcelUtils.pos2Point(range[0]).toArray();
            int[] endXY = ExcelUtils.pos2Point(range[1]).toArray();
            for (int r = startXY[1]; r <= endXY[1]; r++) { // 循行
                for (int c = startXY[0]; c <= endXY[0]; c++) { // 循列
                    Cell cell = getEffectiveSheet().getCell(r, c);
                    if (isDiffableCell(cell)) {
                        // The builder is reused, so it is cleared for each cell.
                        sb.setLength(0);
                        // Members are sorted by dimension number, so the key is order-independent:
                        // Entity E1 and Account A1 give "Account:A1,Entity:E1" once the trailing
                        // comma is removed.
                        cell.getMemberFromUserObject().stream()
                                .sorted((a, b) -> a.getDimension().getNumber().compareTo(b.getDimension().getNumber()))
                                .forEach(m -> sb.append(m.getDimension().getNumber()).append(':').append(m.getNumber())
                                        .append(','));
                        boolean isLeaf = !cell.getMemberFromUserObject().stream().anyMatch(m -> isNoneLeafOrLableMember(m));
                        if (sb.length() > 0) {
                            // Non-numeric values go to text, with null kept as null; numbers split
                            // by whether any member is non-leaf or a label; a key seen in two
                            // areas keeps the last value.
                            if (!cell.getVariant().isNumber()) {
                                txtData.put(sb.deleteCharAt(sb.length() - 1).toString(),
                                        cell.getValue() != null ? cell.getValue().toString() : null);
                            } else if (isLeaf) {
                                numberData.put(sb.deleteCharAt(sb.length() - 1).toString(),
                                        cell.getVariant().toBigDecimal());
                            } else {
                                unleafNumberData.put(sb.deleteCharAt(sb.length() - 1).toString(),
                                        cell.getVariant().toBigDecimal());
                            }
                        }
                    }
                }
            }
        }
        data.put(NUMBER, numberData);
        data.put(NUMBER_UNLEAF, unleafNumberData);
        data.put(TXT, txtData);
        return data;
    }

    private boolean isDiffableCell(Cell cell) {
        // Only multidimensional data-domain cells with at least one member are collected.
        return cell.isMdDataDomain() && cell.getMemberFromUserObject() != null
                && cell.getMemberFromUserObject().size() != 0;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (BTN_SCHEMECOLLECT.equals(actionId) && null != evt.getReturnData()) {
            // Existing data is cleared before collecting, as the first step after a selection is
            // returned.
            callBackAllClean();
            Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
            IDataModel model = getModel();

            // 当前报表所在的组织
            Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
            // 当前报表所在的场景
            Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
            // 当前报表所在的期间
            Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
            // 当前报表所在的年度
            Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
            // 当前视点中的币别
            Pair<Long, String> currencyPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber());
            // The currency member of the page's data entity is used for the task alongside the
            // view-point currency pair.
            DynamicObject currencyDim = model.getDataEntity()
                    .getDynamicObject(SysDimensionEnum.Currency.getMemberTreefrom());

            ListSelectedRowCollection selectRows = (ListSelectedRowCollection) evt.getReturnData();

            DynamicObjectCollection col = new DynamicObjectCollection();

            for (DynamicObject scheme : BusinessDataServiceHelper.load(
                    selectRows.stream().map(row -> row.getPrimaryKeyValue()).toArray(),
                    MetadataServiceHelper.getDataEntityType("bcm_isscheme"))) {
                col.add(scheme);
            }

            // Entity, period, year and the currency field must all exist; otherwise only a tip is
            // shown, though the log entry below is still written.
            if (entityPair != null && periodPair != null && yearPair != null && currencyDim != null) {
                try {
                    Pair<Long, String> _currencyPair = Pair.onePair(currencyDim.getLong("id"),
                            currencyDim.getString("number"));

                    // A false return means the task went to the background: a tip is shown and the
                    // method returns before refresh or logging.
                    if (!IntegrateDispatcher2.submitTask(true, entityPair.p1, col, _currencyPair,
                            Pair.onePair(getModelId(), getModelNumber()), scene, currencyPair, yearPair, periodPair,
                            Sets.newHashSet(getTemplateId()), ctx -> {
                                // The collect callback is told it comes from the process page and
                                // gets the current page domain.
                                ctx.putCustomParam("isFromProcess", Boolean.TRUE);
                                ctx.putCustomParam("pageDomain", getSpreadModel().getFilter().getPageDomain());
                                ISSchemeDataCollectHelper.collectRpt(ctx, this);
                            })) {
                        getView().showTipNotification(
                                ResManager.loadKDString("\u6267\u884c\u65f6\u95f4\u8f83\u957f\u5df2\u8fdb\u5165\u540e\u53f0\u6267\u884c\u4e2d\uff0c\u6267\u884c\u60c5\u51b5\u8bf7\u67e5\u770b\u5177\u4f53\u65e5\u5fd7",
                                        "CslReportProcessPlugin_16",
                                        "fi-bcm-formplugin", new Object[]{}),
                                3000);
                        return;
                    }
                } catch (Exception e) {
                    getView().showTipNotification(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                    return;
                }
                // Synchronous success refreshes the sheet and asks the client to save after
                // calculation before reporting completion.
                refresh();
                invokeSaveSpreadJsonAfterCalculate();
                getView().showSuccessNotification(
                        ResManager.loadKDString("\u91c7\u96c6\u5b8c\u6210\uff0c\u76f8\u5173\u7ed3\u679c\u53ef\u5230\u96c6\u6210\u65e5\u5fd7\u4e2d\u8fdb\u884c\u67e5\u770b",
                                "CslReportProcessPlugin_17",
                                "fi-bcm-formplugin", new Object[]{}),
                        3000);
            } else {
                getView().showTipNotification(
                        ResManager.loadKDString("\u89c6\u70b9\u9875\u9762\u7ef4\u4e2d\u4e0d\u5b58\u5728\u7ec4\u7ec7/\u671f\u95f4/\u8d22\u5e74/\u5e01\u522b",
                                "CslReportProcessPlugin_18",
                                "fi-bcm-formplugin", new Object[]{}));
            }

            // Logs the selected scheme numbers after the collection attempt.
            Set<String> numbers = col.stream().map(c -> c.getString("number")).collect(Collectors.toSet());
            writeLog(ResManager.loadKDString("\u96c6\u6210\u53d6\u6570", "CslReportProcessPlugin_25", "fi-bcm-formplugin", new Object[]{}),
                    String.format(ResManager.loadKDString("\u4f53\u7cfb\uff0c\u65b9\u6848\u7f16\u7801\uff1a%s\uff0c\u6267\u884c\u6210\u529f",
                            "CslReportProcessPlugin_26",
                            "fi-bcm-formplugin", new Object[]{}), numbers));
        }
        if ("import".equals(actionId) && null != evt.getReturnData()) {
            getView().showSuccessNotification(
                    ResManager.loadKDString("\u5bfc\u5165\u6210\u529f", "CslReportProcessPlugin_19",
                            "fi-bcm-formplugin", new Object[]{}));
            refresh();
        }
    }

    private boolean checkMergeDataSource() {
        // A copied entity is resolved to its source through copyfromId so the merge setting is
        // looked up on the base org.
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        QFBuilder builder = new QFBuilder();
        Long orgid = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
        IDNumberTreeNode entity = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", orgid);
        Long baseId = entity.getCopyfromId() != 0 ? entity.getCopyfromId() : entity.getId();
        builder.add("org", "=", baseId);
        builder.add("scenario", "=", ids.get(DimTypesEnum.SCENARIO));
        builder.add("year", "=", ids.get(DimTypesEnum.YEAR));
        builder.add("period", "=", ids.get(DimTypesEnum.PERIOD));
        builder.add("model", "=", getModelId());
        DynamicObject dot = BusinessDataServiceHelper.loadSingleFromCache("bcm_mergesetentity", builder.toArray());
        // True only when a setting row exists and its data source equals CSTE's index.
        return dot != null && MergeDataSourceEnum.CSTE.getIndex().equals(dot.getString("mergedatasource"));
    }

    @Override
    protected void setPageComponentEnable() {
        // Page dimensions other than entity are enabled whenever an entity exists; the entity
        // selector, when entity is not also a filter dimension, is enabled only in the Hw app.
        for (IDimension page : getSpreadModel().getFilter().getPageDomain().getDimensions()) {
            String f7key = sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(page.getNumber()), page.getNumber());
            if (!DimTypesEnum.ENTITY.getNumber().equals(page.getNumber())) {
                getView().setEnable(!noEntity(), f7key);
            } else {
                Set<String> nums = getSpreadModel().getFilter().getFilterDomain().getDimensions().stream().map(d -> d.getNumber()).collect(Collectors.toSet());
                if (!nums.contains(page.getNumber())) {
                    getView().setEnable(ConfigServiceHelper.isHwApp(), f7key);
                }
            }
        }
        // Filter-domain selectors are always enabled, overriding the page loop for shared
        // dimensions.
        for (IDimension page : getSpreadModel().getFilter().getFilterDomain().getDimensions()) {
            String f7key = sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(page.getNumber()), page.getNumber());
            getView().setEnable(true, f7key);
        }
        getView().setEnable(!noEntity(), "shortcut_select");
    }

    @Override
    protected void afterSwitchChangeValue(boolean addTabListener) {
        // Only a parked tab key triggers the switch; modified is cleared first so
        // reportTabSelected does not ask to save again.
        String tapkey = getPageCache().get(READYTOSELECT);
        if (StringUtils.isNotEmpty(tapkey)) {
            setModified(false);
            getPageCache().remove(READYTOSELECT);
            //假如切换页签后取消勾选并保存，则数据是从缓存读取，所以强制更新
            forcePushCache();
            Tab reporttab = getControl("reporttab");
            if (reporttab != null) {
                // The tab listener is re-added only when the caller asks, then the parked tab is
                // selected.
                if (addTabListener) {
                    reporttab.addTabSelectListener((a) -> reportTabSelected(a));
                }
                reporttab.selectTab(tapkey);
            }
        }
    }
}
