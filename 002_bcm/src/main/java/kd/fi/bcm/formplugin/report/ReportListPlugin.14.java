package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;

/**
 * 报表录入列表
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList {
    private static final String model = "model";

    private static final String entity = "entity";

    private boolean isOpenMultiPeriodReport = false;

    /**
     * 组织排序规则。
     */
    private TreeMultimap<Long, DynamicObject> sortTemplates(List<DynamicObject> templates) {
        // Returns null rather than an empty map when there are no templates, so callers must check
        // for null.
        if (templates.isEmpty()) {
            return null;
        }
        // On the entity tab, rows are keyed by entity and ordered by template number; otherwise
        // they are keyed by template and ordered by entity id. Both compare as strings, so entity
        // id "10" sorts before "9".
        Comparator<DynamicObject> cp = isSelectEntityTab()
                ? ((d1, d2) -> d1.getString("template.number").compareTo(d2.getString("template.number")))
                : (d1, d2) -> d1.getString("entity.id").compareTo(d2.getString("entity.id"));
        // TreeMultimap drops a value that compares equal to one already under the same key. Two
        // rows with the same template number under one entity keep only the first.
        TreeMultimap<Long, DynamicObject> multiMap = TreeMultimap.create(Ordering.natural(), cp);
        templates.forEach(e -> {
            if (isSelectEntityTab()) {
                multiMap.put(e.getLong("entity.id"), e);
            } else {
                multiMap.put(e.getLong("template.id"), e);
            }
        });
        return multiMap;
    }

    /**
     * 打开财务模板对应的报表处理页面，已打开时激活并追加页签
     */
    private void handleOpenFinTemplate(Collection<DynamicObject> templates) {
        // The postman is built from the first row only. Later rows just add pairs and list ids.
        // With no rows it stays null and nothing is opened.
        AbstractReportPostman postman = null;
        Long templateId = null;
        for (DynamicObject template : templates) {
            if (templateId == null) {
                templateId = template.getLong("template.id");
            }
            if (postman == null) {
                // 初始化PM
                postman = ReportPostmanFactory.getReportPostman(isSelectEntityTab(), template);
            }
            // When sorted by entity, a pair is (template, report). Otherwise it is (entity,
            // report), which is why the first pair's p1 is read as an entity id further down.
            if (postman.isSortByEntity()) {
                postman.addPair(template.get("template.id"), template.get("report.id"));
            } else {
                postman.addPair(template.get("entity.id"), template.get("report.id"));
            }
            postman.addReportListId(template.getLong("id"));
        }
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        if (postman != null) {
            String menuPageID = getMenuPageId(postman);
            // The report-query branch keeps the page id as the isolation key. The other branches
            // replace it with a fixed form id.
            String mutexisolation = menuPageID;
            // A new tab is only created when no view with this page id exists. Otherwise the open
            // tab is reused and the new reports are appended to it.
            if (mainPageView == null || mainPageView.getView(menuPageID) == null) {
                FormShowParameter formShowParameter = new FormShowParameter();
                String selectedNodeId = getPageCache().get("entityselectedNodeId");
                formShowParameter.setCustomParam("ruleentity", selectedNodeId);
                // Opens read-only when the period is not a leaf, or when the list was opened from
                // report query.
                formShowParameter.setCustomParam("isonlyquery", String.valueOf(!isLeafPeriod() || isFromReportQuery()));
                formShowParameter.setCustomParam("isselectentitytab", isSelectEntityTab());
                formShowParameter.setPageId(menuPageID);
                if (isCWPReport()) {
                    String moduleName = ResManager.loadKDString("表式调整", "ReportListPlugin_60", "fi-bcm-formplugin", new Object[0]);
                    String caption = getOpenFormDynamicObject(postman).getString("name");
                    formShowParameter.setCaption(surgeCaption(moduleName, caption, postman));
                    formShowParameter.setFormId("bcm_cwpportproces");
                    mutexisolation = "bcm_cwpportproces";
                } else if(isCsl()) {
                    formShowParameter.setFormId("bcm_cslreportprocess");
                    String moduleName = ResManager.loadKDString("合并录入", "ReportListPlugin_61", "fi-bcm-formplugin", new Object[0]);
                    String caption = getOpenFormDynamicObject(postman).getString("name");
                    formShowParameter.setCaption(surgeCaption(moduleName, caption, postman));
                    formShowParameter.setCustomParam("processtype", "cste");
                    mutexisolation = "bcm_cslreportprocess";
                } else if (isFromReportQuery()) {
                    formShowParameter.setFormId("bcm_cslreportprocess");
                    String moduleName = ResManager.loadKDString("报表查询", "ReportListPlugin_62", "fi-bcm-formplugin", new Object[0]);
                    String caption = getOpenFormDynamicObject(postman).getString("name");
                    formShowParameter.setCustomParam("processtype", "query");
                    formShowParameter.setCaption(surgeCaption(moduleName, caption, postman));
                } else {
                    formShowParameter.setFormId("bcm_cslreportprocess");
                    String moduleName = ResManager.loadKDString("报表编制", "ReportListPlugin_63", "fi-bcm-formplugin", new Object[0]);
                    DynamicObject entity = getOpenFormDynamicObject(postman);
                    DynamicObject model = (DynamicObject) getModel().getValue("model");
                    String number = model.getString("number");
                    formShowParameter.setCustomParam("model_number", number);
                    formShowParameter.setCaption(surgeCaption(moduleName, entity.getString("name"), postman));
                    if (postman.isSortByEntity()) {
                        formShowParameter.setCustomParam("orgpermvalue", getOrgMemberPerm(entity.getString("id")).toString());
                    } else {
                        formShowParameter.setCustomParam("orgpermvalue", getOrgMemberPerm(postman.getPairs().get(0).p1.toString()).toString());
                    }
                    formShowParameter.setCustomParam("processtype", "rpt");
                    formShowParameter.setCustomParam("menutype", "report");
                    mutexisolation = "bcm_reportlist";
                }
                // 模型id
                formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(getModelId()));
                formShowParameter.setCustomParam("mutexisolation", mutexisolation);
                // The whole postman is handed to the child form in serialized byte form, not as a
                // reference.
                formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
                if ( isCM() && this.getModel().getValue("cslscheme") != null) {
                    formShowParameter.setCustomParam("cslscheme", ((DynamicObject)this.getModel().getValue("cslscheme")).getString("id"));
                }
                formShowParameter.setCustomParam("listPageID", getView().getPageId());
                formShowParameter.setCustomParam("groupId", getPageCache().get("groupId"));
                formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "quit_process"));
                // When both views exist, the tab is shown through the parent view so it lands in
                // the parent's tab area. sendFormAction then pushes the pending action to the
                // client.
                if (parentView != null && mainPageView != null) {
                    formShowParameter.setParentPageId(parentView.getPageId());
                    formShowParameter.setParentFormId(parentView.getEntityId());
                    parentView.showForm(formShowParameter);
                    getView().sendFormAction(parentView);
                } else {
                    getView().showForm(formShowParameter);
                }
            } else {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                FormViewPluginProxy pluginProxy = (FormViewPluginProxy) childFormView.getService(FormViewPluginProxy.class);
                // Effectively final copy, so the lambda can use it.
                AbstractReportPostman pm = postman;
                // Every plugin of the open form that implements IIncreaseReportTab receives the
                // postman and adds the new report tabs.
                pluginProxy.getPlugIns().forEach(e -> {
                    if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                        ((IIncreaseReportTab) e).increaseReportTab(pm);
                    }
                });
                getView().sendFormAction(childFormView);
            }
        }
    }

    private String surgeCaption(String moduleName, String caption, AbstractReportPostman postman) {
        // In multi-period mode the period name goes into the caption, giving "module-period :
        // caption"; otherwise it is "module : caption".
        if (isOpenMultiPeriodReport) {
            String modelNum = this.getModelNum();
            return String.format("%s-%s : %s", moduleName, MemberReader.findPeriodMemberById(modelNum, (Long) postman.getPeriodPK()).getName(), caption);
        }
        return moduleName + " : " + caption;
    }

    private DynamicObject getOpenFormDynamicObject(AbstractReportPostman pm) {

        DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number",
                new QFilter[] { new QFilter("id", "=", ConvertUtil.convertObjToLong(pm.getSortViewPK())) });
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        // The single entity is wrapped in a collection only so the version filter for the chosen
        // year and period can be applied to it.
        DynamicObjectCollection dys = new DynamicObjectCollection();
        dys.add(entity);
        // 过滤版本维度成员
        EntityVersioningUtil.filterVersionOrgTree(dys, getModelId(), year.getString("number"), period.getLong("id"));
        return entity;
    }

    /**
     * 打开非财务模板页面，已打开时激活
     */
    private void handleOpenNotFinTemplate(List<DynamicObject> templates) {
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        for (DynamicObject template : templates) {
            // One page per template and entity pair. parentView and mainPageView are dereferenced
            // here, so both must exist.
            String menuPageID = template.get("template.id") + parentView.getPageId() + template.getLong("entity.id");
            if (mainPageView.getView(menuPageID) == null) {
                openNoFinanaialPage(template,menuPageID, parentView);
            } else {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            }
        }

    }

    private String getMenuPageId(AbstractReportPostman pm) {
        // The tab id combines prefix, sort key, list page id and the scenario, year, period and
        // currency numbers. The same entity with another period therefore gets its own tab, e.g.
        // "Prefix_Ent_" + 1001 + list page id + "S-FY-P-C".
        return getMenuPagePrefix() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null)) + getView().getPageId() + isolationByPageFilterInfo(pm);
    }

    private String isolationByPageFilterInfo(AbstractReportPostman pm) {
        // Each PK is cast to Long, and each member must be found in the model, or building the id
        // fails.
        String modelNum = ((DynamicObject) getModel().getValue(model)).getString("number");
        List<String> otherDim = Lists.newArrayList(MemberReader.findScenaMemberById(modelNum, (Long) pm.getScenarioPK()).getNumber(),
                MemberReader.findFyMemberById(modelNum, (Long) pm.getYearPK()).getNumber(),
                MemberReader.findPeriodMemberById(modelNum, (Long) pm.getPeriodPK()).getNumber(),
                MemberReader.findCurrencyMemberById(modelNum, (Long) pm.getCurrencyPK()).getNumber());
        return Joiner.on('-').join(otherDim);
    }

    private String getMenuPagePrefix() {
        return isSelectEntityTab() ? "Prefix_Ent_" : "Prefix_Template_";
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object data = evt.getReturnData();

        // Only "quit_process" and "bcm_confirm_copyhis" leave the switch with break and reach
        // callbackCopyHis. Every other action returns early.
        switch (actionId){
            case "convert_confirm":
                if (data != null) {
                    @SuppressWarnings("unchecked")
                    List<Pair<Long, String>> cvtPaths = (List<Pair<Long, String>>) data;
                    DynamicObject selectorg = this.getSelectedEntity();
                    Long yearId = ((DynamicObject)getModel().getValue("year")).getLong("id");
                    Long periodId = ((DynamicObject)this.getModel().getValue("period")).getLong("id");
                    Pair<Long, String> entity = Pair.onePair(selectorg.getLong("id"), selectorg.getString("number"));
                    // 当前环境的折算路径
                    List<Pair<Long, String>> nowPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, entity.p1, yearId, periodId);
                    ExecuteContext covertctx = getCovertContext(entity);
                    covertctx.setNowPaths(nowPaths);
                    // An empty result from the convert service counts as success. Only then does
                    // the post-conversion step run.
                    String error = MsServiceHelper.invokeMcConvertService(covertctx.toString());
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(error)) {
                        try {
                            extModelConvert(covertctx); //折算后的处理
                        } catch (Exception e) {
                           // An exception in the post-conversion step is turned into the error
                           // text, so it is reported and logged like a service failure.
                           error = e.getMessage();
                        }
                    }
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(error)) {
                        this.getView().showMessage(ResManager.loadKDString("折算存在问题", "ReportListPlugin_64", "fi-bcm-formplugin", new Object[0]), error, MessageTypes.Default);
                        this.writeLog(ResManager.loadKDString("折算", "ReportListPlugin_65", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("折算失败。", "ReportListPlugin_66", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("折算成功。", "ReportListPlugin_67", "fi-bcm-formplugin", new Object[0]));
                        this.writeLog(ResManager.loadKDString("折算", "ReportListPlugin_65", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("折算成功。", "ReportListPlugin_67", "fi-bcm-formplugin", new Object[0]));
                    }
                }
                return;
            case "quit_process":
                if(data != null) {
                    Map<Long , Map<String, Object>> refleshRecords = (Map<Long, Map<String,Object>>)data;
                    Set<Long> ids = new HashSet<>(refleshRecords.size());
                    refleshRecords.keySet().forEach(e -> {
                        ids.add(e);
                    });
                    if(!ids.isEmpty()) {
                        try {
                            // The Long is unboxed, so this is a numeric check. A 0 key asks for a
                            // full list refresh instead of updating single records.
                            if(ids.iterator().next() == 0) {
                                refreshList();
                                // Leaves the switch, not just the if, so callbackCopyHis still
                                // runs after the full refresh.
                                break;
                            }
                            // Loads the affected list rows, writes back each returned field value,
                            // and saves them in one batch. Any failure falls back to a full
                            // refresh.
                            Map<Object, DynamicObject> reportlists = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bcm_reportlistentity");
                            reportlists.entrySet().forEach(e -> {
                                refleshRecords.get(e.getKey()).entrySet().forEach(r -> {
                                    e.getValue().set(r.getKey(), r.getValue());
                                });
                            });
                            // The new object is only used to get the entity type for the batch
                            // save.
                            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
                            BusinessDataWriter.save(dynamicObject.getDataEntityType(), reportlists.values().toArray());
                            doRefreshBillList(new QFilter("groupid", "=", this.gainGroupId()));
                        } catch (Exception e) {
                           refreshList();
                        }
                    }
                }
                break;
            case"bcm_confirm_copyhis":
                break;
            case "copy_data":
                if (data != null) {
                    // The notification stays visible for 3000 ms.
                    this.getView().showSuccessNotification(data.toString(),3000);
                }
                return;
            case "openMultiPeriodReport":
                if (data != null) {
                    ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
                    // Lists.transform returns a lazy view, so the mapping runs again each time the
                    // list is read.
                    List<Long> periods = Lists.transform(rows, row -> _lambda$closedCallBack$64((ListSelectedRow) row));
                    openMultiPeriodReport(periods);
                }
                return;
            case "commit_callback":
                if (data != null) {
                   templatesStatusClickEvent("baritemap_submit", (Map<String,String>)data);
                }
                return;
            case "sendback_callback":
                if (data != null) {
                   templatesStatusClickEvent("baritemap_return", (Map<String,String>)data);
                }
                return;
            case "mergeTaskCloseBack":
                if(data != null){
                    // taskinfo must be a JSON string with a "data" object that holds orgName,
                    // successTmp and success. On failure it must also hold a number array.
                    String taskInfoJson = (String) ((Map<?, ?>) data).get("taskinfo");
                    JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
                    String orgName = taskInfo.getJSONObject("data").getString("orgName");
                    JSONArray successTmpArray = taskInfo.getJSONObject("data").getJSONArray("successTmp");
                    String successTmpNumberJoin = String.join(" ", successTmpArray.toJavaList(String.class));
                    if(taskInfo.getJSONObject("data").getBoolean("success")){
                        this.getView().showSuccessNotification(ResManager.loadKDString("按报表合并汇总完成。", "ReportListPlugin_106", "fi-bcm-formplugin"));
                        this.writeLog(ResManager.loadKDString("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", new Object[0]),
                                String.format(ResManager.loadKDString("%1$s 模板：%2$s 按表合并汇总成功。", "ReportListPlugin_128", "fi-bcm-formplugin", new Object[0]), orgName, successTmpNumberJoin));
                    }else{
                        JSONArray numberArray = taskInfo.getJSONObject("data").getJSONArray("number");
                        StringBuilder allErrorMsg = new StringBuilder();
                        // Each template number that could not be merged gets one line, ending in
                        // CRLF.
                        numberArray.forEach(s -> allErrorMsg.append(s).append(":").append(ResManager.loadKDString("编制状态为“编制完成”或“已上报”，不可合并", "ReportListPlugin_109", "fi-bcm-formplugin"))
                                .append("\r\n"));
                        String msg = ResManager.loadKDString("按报表合并汇总, 存在未汇总的模板详情", "ReportListPlugin_108", "fi-bcm-formplugin");
                        this.getView().showMessage(msg, allErrorMsg.toString(), MessageTypes.Default);
                        String errorTmpNumberJoin = String.join(" ", numberArray.toJavaList(String.class));
                        this.writeLog(ResManager.loadKDString("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", new Object[0]), String.format(
                                ResManager.loadKDString("%1$s 模板：%2$s 按表合并汇总失败。", "ReportListPlugin_129", "fi-bcm-formplugin", new Object[0]), orgName, errorTmpNumberJoin));
                    }
                }
                return;
            case "rpaexecuteparam":
                // 启动 报表机器人 回调处理
                if (data != null && "Start_RPA_OK".equals(data)) {
                   this.getView().showSuccessNotification(ResManager.loadKDString("报表机器人启动成功。", "ISRpaExecuteParamPlugin_9", "fi-bcm-formplugin", new Object[0]));
                }
                return;
                default:
                    return;
        }
        callbackCopyHis(evt);
    }

}
