package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.epm.EPMUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 报表页面插件类
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList {
    private static final String model = "model";
    private static final String year = "year";
    private static final String period = "period";
    private static Map<String, ArrayList<Object>> logMessageMap = null;
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportListPlugin.class);

    @SDKMark(description = "")
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Selected primary keys are collected and cached under "PKS" before any other check, so
        // the cache holds the current selection even when a later branch returns early.
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection coll = billList.getSelectedRows();
        Object[] PKS = new Object[coll.size()];
        for (int i = 0; i < coll.size(); i++) {
            ListSelectedRow row = coll.get(i);
            PKS[i] = row.getPrimaryKeyValue();
        }
        getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));

        // Exit and refresh skip checkmodel(), so they still work without a usable model selection.
        if (!"baritemap_exit".equals(itemKey) && !"baritemap_refresh".equals(itemKey)) {
            checkmodel();
        }
        // With model parameter CM012 on, the listed keys first check the period status of the
        // selected org for the chosen scenario, year and period. A closed or unopened period shows
        // a tip and returns before the switch, so none of these actions run.
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012")) {
            List<String> itemKeys = Lists.newArrayList("baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_return", "baritemap_checkup", "btn_delete", "btn_convert", "btn_ybcarried", "btn_copyhis", "onekeymerge", "baritemap_copy",
                    "btn_report_merge");
            if (itemKeys.contains(itemKey)) {
                DynamicObject orgObject = getSelectedEntity();
                String orgNumber = orgObject.getString("number");
                long yearid = ((DynamicObject) getModel().getValue("year")).getLong("id");
                long periodid = ((DynamicObject) getModel().getValue("period")).getLong("id");
                long scenarioid = ((DynamicObject) getModel().getValue("scenario")).getLong("id");
                if (!checkPeriodStatus(getModelId(), orgNumber, scenarioid, yearid, periodid, "datastatus")) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ReportListPlugin_16", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
        }
        switch (itemKey) {
            case "btn_start_rpa":
                startRpa();
                break;
            case "btn_rpa_log":
                rpaLog();
                break;
            case "baritemap_viewdes":
                break;
            // Clears the cached distribute map and list before rebuilding. With no cached tab, the
            // entity tab is used as the current one. It returns instead of breaking, and nothing
            // follows the switch either way.
            case "baritemap_refresh": {
                getPageCache().remove("distributemap");
                String currentTab = this.getPageCache().get("tabSelected");
                refreshCommonDim();
                refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
                refreshTree(null);
                getPageCache().remove("llist");
                refreshBillList(getF7id(null));
                return;
            }
            case "btn_delete":
                actionDelete();
                break;
            case "btn_convert":
                actionCovertAsAllInOne();
                break;
            case "btn_ybcarried":
                actionYbCarried();
                break;
            case "btn_copyhis":
                actionCopyHis();
                break;
            case "baritemap_report":
                actionResult();
                break;
            case "baritemap_checkup":
                // Template selection here depends on checkSelected(), while commitall and report
                // merge always pass true. A null or empty result ends the click.
                DynamicObject[] selectTemplate = getSelectTemplates(checkSelected());
                if (selectTemplate == null || selectTemplate.length == 0) {
                    return;
                }
                actionCheckUp();
                break;
            case "commitall":
                DynamicObject[] arr = getSelectTemplates(true);
                if (ArrayUtils.isEmpty(arr)) {
                    return;
                }
                // The selected templates are kept in the page cache as a JSON list under
                // "selectTemplates".
                getPageCache().put("selectTemplates", SerializationUtils.toJsonString(Arrays.asList(arr)));
                break;
            case "btn_batchprint":
            case "btn_batchexport":
                showMultiBatchExportView(itemKey);
                break;
            case "btn_olapdataimport":
                openOlapDataImportDataPage();
                break;
            case "baritemap1":
                openMultiPeriodReport();
                break;
            case "btn_rpadataimport":
                // Runs the same refresh sequence as baritemap_refresh before opening the RPA
                // import dialog.
                getPageCache().remove("distributemap");
                String rpadataimport = this.getPageCache().get("tabSelected");
                refreshCommonDim();
                refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(rpadataimport) ? "tabpageap_entity" : rpadataimport);
                refreshTree(null);
                getPageCache().remove("llist");
                refreshBillList(getF7id(null));
                openRpaDataImport();
                break;
            case "btn_openexcel":
                DynamicObject[] selectTemplates = getSelectTemplates(checkSelected());
                if (selectTemplates == null || selectTemplates.length == 0) {
                    return;
                }
                getView().showTipNotification(ResManager.loadKDString("请确保已安装WPS或Office和最新版本的EPM客户端，如无法打开请联系系统管理员。", "ReportListPlugin_90", "fi-bcm-formplugin", new Object[0]));
                // Only each selected row's template.id goes to the EPM report object. The tip is
                // shown before the download starts.
                List<Long> selectTemplateIds = Arrays.stream(selectTemplates).map(dynamicObject -> dynamicObject.getLong("template.id")).collect(Collectors.toList());
                JSONObject reportObject = getEPMReportObject(selectTemplateIds);
                String epmUrl = EPMUtils.getEPMUrl(getApplicationType().index, getModelId(), reportObject);
                getView().download(epmUrl);
                break;
            case "btn_elicit_data":
                getView().invokeOperation("exportlist");
                break;
            case "cycletable_view":
            case "template_view":
                boolean flag;
                if ("cycletable_view".equals(itemKey)) {
                    getView().setVisible(false, new String[]{"baritemap_checkup", "btn_delete", "btn_convert", "btn_copyhis", "importandexport", "onekeymerge", "btn_batchprint", "btn_batchexport", "baritemap1", "btn_openexcel", "initperiodlist"});
                    getView().setVisible(true, new String[]{"template_view"});
                    getView().setVisible(false, new String[]{"cycletable_view"});
                } else {
                    getView().setVisible(false, new String[]{"template_view"});
                    getView().setVisible(true, new String[]{"cycletable_view"});
                    getView().setVisible(true, new String[]{"baritemap_checkup", "btn_delete", "btn_convert", "btn_copyhis", "importandexport", "onekeymerge", "btn_batchprint", "btn_batchexport", "baritemap1", "btn_openexcel", "initperiodlist"});
                }
                if (isFromReportQuery()) {
                    getView().setVisible(false, new String[]{"btn_rpadataimport", "btn_copyhis", "btn_report_merge", "baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_return", "btn_delete", "btn_convert", "initperiodlist"});
                }
                // Stores the negation of the current isCycleTablesView() result under
                // is_cycletables_view_key, and flag is read only after this put.
                getPageCache().put("is_cycletables_view_key", Boolean.toString((!isCycleTablesView())));
                flag = isCycleTablesView();
                String currentTab = this.getPageCache().get("tabSelected");
                if (flag) {
                    this.getView().setVisible(true, new String[]{"tabpageap_cycletables"});
                    this.getView().setVisible(false, new String[]{"tabpageap_template"});
                } else {
                    this.getView().setVisible(true, new String[]{"tabpageap_template"});
                    this.getView().setVisible(false, new String[]{"tabpageap_cycletables"});
                }
                // The tab is switched programmatically only when the entity tab is not the current
                // one. "isnotips" is set for that span and removed once the tree and list are
                // refreshed.
                boolean isNoEntityTab = !"tabpageap_entity".equals(currentTab);
                if (isNoEntityTab) {
                    getPageCache().put("isnotips", "true");
                    Tab tab = this.getControl("tabap");
                    tab.selectTab(flag ? "tabpageap_cycletables" : "tabpageap_template");
                    tab.activeTab(flag ? "tabpageap_cycletables" : "tabpageap_template");
                }
                AbstractTreeNode<Object> treeNode = buildTreeCache(flag ? "tabpageap_cycletables" : "tabpageap_template");
                if (treeNode != null) {
                    cacheTabInfo(treeNode, flag ? "tabpageap_cycletables" : "tabpageap_template");
                }
                // Tab info is refreshed only when staying on the entity tab, since the other
                // branch has already selected and activated the target tab.
                if ("tabpageap_entity".equals(currentTab)) {
                    refreshTabInfo(currentTab);
                }
                this.refreshTree(getModelId());
                refreshBillList(getF7id(null));
                if (isNoEntityTab) {
                    getPageCache().remove("isnotips");
                }
                break;
            case "initperiodlist":
                openPeriodList();
                break;
            case "btn_report_merge":
                // The merge-control permission check runs only when isCM() is true. Templates are
                // then required and the merge task is built from the current model, scenario,
                // year, period and selected org.
                if (isCM()) {
                    doCheckPermission("bcm_mergecontrollist", "13X5UC=DY6XF");
                }
                DynamicObject[] templates = getSelectTemplates(true);
                if (templates == null || templates.length == 0) return;
                DynamicObject model = (DynamicObject) getModel().getValue("model");
                DynamicObject scene = (DynamicObject) getModel().getValue("scenario");
                DynamicObject year = (DynamicObject) getModel().getValue("year");
                DynamicObject period = (DynamicObject) getModel().getValue("period");
                DynamicObject org = getSelectedEntity();
                ExecuteContext executeContext = ReportMergeTaskHelper.getReportListCslExecuteContext(model, scene, year, period, org);
                executeContext.setReports(templates);
                ReportMergeTaskHelper.createTask(this, executeContext);
                break;
            case "btn_floating_area_defaults":
                showFloatingAreaDefaultsView();
                break;
            // submit/return not handled here fall through to the generic status handling
            case "baritemap_submit":
                if (actionCommitOrSendback(coll, PKS, "commit_callback")) break;
            case "baritemap_return":
                if (actionCommitOrSendback(coll, PKS, "sendback_callback")) break;
            default:
                dealLogMessage();
                templatesStatusClickEvent(itemKey, null);
        }


    }

    private void rpaLog(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_rpaschemetasklist");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("billFormId", "bcm_rpaschemetasklist");
        // Opened in a new main tab aimed at "_submaintab_". The model id comes from the model F7
        // selection, not from getModelId().
        formShowParameter.setCaption(ResManager.loadKDString("执行日志",
                "ISRpaSchemeListPlugin_19", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter
                .setCustomParam("model", UserSelectUtil.getF7SelectId(this.getView(), "model"));
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        this.getView().showForm(formShowParameter);
    }

    private void startRpa() {
        // Each id stays 0 when its dimension is not selected, so the parameter form always
        // receives a Long value.
        Long year = 0L;
        Long period = 0L;
        Long sceneod = 0L;
        DynamicObject yearDo = ((DynamicObject) this.getModel().getValue("year"));
        DynamicObject periodDo = ((DynamicObject) this.getModel().getValue("period"));
        DynamicObject sceneDo = ((DynamicObject) this.getModel().getValue("scenario"));
        if(yearDo!=null){
            year = yearDo.getLong("id");
        }
        if(periodDo!=null){
            period = periodDo.getLong("id");
        }
        if(sceneDo!=null){
            sceneod = sceneDo.getLong("id");
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(getView().getPageId());

        formShowParameter.setFormId("bcm_isrpaexecuteparam");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("actionType", "reportPage");
        formShowParameter.setCustomParam("pageYear", year);
        formShowParameter.setCustomParam("pagePeriod",period);
        formShowParameter.setCustomParam("pageSceneod", sceneod);

        // The dialog result comes back to this plugin under the callback key "rpaexecuteparam".
        CloseCallBack closeCallBack = new CloseCallBack(this, "rpaexecuteparam");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    private void showFloatingAreaDefaultsView() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_report_float_defaults");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // A root page id is set only when this view has a parent view.
        if (getView().getParentView() != null) {
            param.setRootPageId(getView().getParentView().getPageId());
        }
        param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        param.setCaption(ResManager.loadKDString("浮动区域显示默认设置", "ReportListPlugin_110", "fi-bcm-formplugin", new Object[0]));
        // Closing the defaults dialog returns to this plugin under the "refresh" callback key.
        CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }


    /**
     * Handles submit or return directly only when model parameter CM037 is on and exactly one row
     * is selected. In the cycle-tables view it also requires that cycle-table status is not shown.
     * It returns true only after acting, so false leaves the click to the code that follows the
     * call.
     */
    private boolean actionCommitOrSendback(ListSelectedRowCollection coll, Object[] PKS, String actionId) {
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM037") && coll.size() == 1) {
            if (!(isCycleTablesView())) {
                actionCommitOrCallback(actionId, PKS);
                dealLogMessage();
                return true;
            } else if (!isShowCTStatus()) {
                actionCommitOrCallback(actionId, PKS);
                dealLogMessage();
                return true;
            }
        }
        return false;

    }


    /**
     * A failure while loading the log message map is only logged. logMessageMap is static, so it
     * keeps its previous value, which every instance of this plugin shares.
     */
    private void dealLogMessage(){
        try {
            logMessageMap = getlogMessageMap();
        } catch (Exception e) {
            logger.error(e);
        }

    }

    private JSONObject getEPMReportObject(List<Long> selectTemplateIds) {
        // The org comes from the cached entity tree selection, not from getSelectedEntity().
        Long orgId = LongUtil.toLong(getPageCache().get("entityselectedNodeId"));
        DynamicObject scenarioDy = ((DynamicObject) this.getModel().getValue("scenario"));
        DynamicObject yearDy = ((DynamicObject) this.getModel().getValue("year"));
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currencyDy = (DynamicObject) this.getModel().getValue("currency");
        JSONObject reportObject = new JSONObject();
        reportObject.put("ReportIds", selectTemplateIds);
        reportObject.put("EntityId", orgId);
        reportObject.put("YearId", yearDy.getLong("id"));
        reportObject.put("PeriodId", periodDy.getLong("id"));
        reportObject.put("CurrencyId", currencyDy.getLong("id"));
        reportObject.put("ScenarioId", scenarioDy.getLong("id"));
        // ReportFormType is 0 when this list was opened from report query and 1 otherwise.
        reportObject.put("ReportFormType", isFromReportQuery() ? 0 : 1);
        return reportObject;
    }

    private void openPeriodList() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_initperiodlist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    private void openRpaDataImport() {
        DynamicObject sceneDy = ((DynamicObject) this.getModel().getValue("scenario"));

        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        DynamicObject cyDy = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject cslschemeDy = (DynamicObject) this.getModel().getValue("cslscheme");

        DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");

        // The scenario is required. A missing one aborts with a business exception before any org
        // lookup.
        if (sceneDy == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景", "ReportListPlugin_20", "fi-bcm-formplugin", new Object[0]));

        }
        DynamicObject orgDy = this.getSelectedEntity();

        // The org must be selected and must not be the "Entity" member itself. The null test comes
        // first so getString is never called on null.
        if (orgDy == null || orgDy.getString("number").equals("Entity")) {
            throw new KDBizException(ResManager.loadKDString("请选择具体组织", "ReportListPlugin_21", "fi-bcm-formplugin", new Object[0]));
        }

        // The period, org member permission and merge flow-status checks run in this order before
        // the import form is built.
        handlePeriodManager(modelDy, orgDy, sceneDy, yearDy, periodDy);
        checkOrgMemberPerm(modelDy.getLong("id"), orgDy.getLong("id"));
        checkMergeECFlowstatusOfOrg(modelDy.getLong("id"), orgDy, sceneDy, yearDy, periodDy, cyDy);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_rpadataimport");

        showParameter.setCustomParam("modelId", modelDy.getLong("id"));
        showParameter.setCustomParam("modelNum", modelDy.getString("number"));

        showParameter.setCustomParam("scenarioId", sceneDy.getLong("id"));
        showParameter.setCustomParam("scenarioNum", sceneDy.getString("number"));

        showParameter.setCustomParam("yearId", yearDy.getLong("id"));

        showParameter.setCustomParam("yearNum", yearDy.getString("number"));
        showParameter.setCustomParam("periodId", periodDy.getLong("id"));
        showParameter.setCustomParam("periodNum", periodDy.getString("number"));
        showParameter.setCustomParam("currencyId", cyDy.getLong("id"));
        showParameter.setCustomParam("currencyNum", cyDy.getString("number"));

        showParameter.setCustomParam("entityId", orgDy.getLong("id"));
        showParameter.setCustomParam("entityNum", orgDy.getString("number"));

        showParameter.setCustomParam("cslschemeId", cslschemeDy.getLong("id"));
        showParameter.setCustomParam("cslschemeNum", cslschemeDy.getString("number"));
        showParameter.setCustomParam("all4Import", this.getPageCache().get("all4Import"));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The import form opens in add-new status. Its close callback is created without a target
        // plugin or action key.
        showParameter.setStatus(OperationStatus.ADDNEW);
        CloseCallBack closeCallBack = new CloseCallBack();
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

}
