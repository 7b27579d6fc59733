package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,IRefreshList {

    private static final String period = "period";
    /**
     * Static, so one map is shared by every instance of this plugin in the JVM rather than held
     * per page. The non-CT completion path resets it to null, and actionYbCarried hands its
     * contents to the carry-forward form.
     */
    private static Map<String, ArrayList<Object>> logMessageMap = null;


    /**
     * 打开结转确认界面（结转上一财年数据）
     */
    private void actionYbCarried() {
        if (!checkSelected()) return;
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        QFilter modelqfilter = new QFilter("model", "=", model.getLong("id"));
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        // The first year has no previous year to carry from.
        if (ModelUtil.isFirstYear(model.getLong("id"), year.getLong("id"))) {
            this.getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ReportListPlugin_34", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[]{new QFilter("id", "=", year.getLong("id"))});
        // Together with "dseq desc" and a limit of 1, this picks the nearest earlier member. For
        // example, the selected year at dseq 5 with earlier FY members at 2 and 4 yields the one
        // at 4.
        QFilter seqqfilter = new QFilter("dseq", "<", (Object) yearobj.get("dseq"));
        // Only members whose number starts with FY count as years.
        QFilter numberqf = new QFilter("number", "like", "FY%");
        DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[]{seqqfilter, modelqfilter, numberqf}, "dseq desc", 1);
        String orgid = (String) this.getPageCache().get("entityselectedNodeId");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject period = (DynamicObject) this.getModel().getValue(ReportListPlugin.period);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_carryconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        formShowParameter.setCustomParam("bcm_scenemembertree", scenario.getLong("id"));
        formShowParameter.setCustomParam("bcm_fymembertree", year.getLong("id"));
        formShowParameter.setCustomParam("bcm_periodmembertree", period.getLong("id"));
        formShowParameter.setCustomParam("bcm_currencymembertree", currency.getLong("id"));
        formShowParameter.setCustomParam("orgid", orgid);
        // This assumes an earlier year was found, which is why first-year selections return early
        // above.
        formShowParameter.setCustomParam("lastyearid", ((DynamicObject) lastyearobj.get(0)).getLong("id"));
        formShowParameter.setCustomParam("carryids", this.getSelectedPks());
        HashMap<String, ArrayList<Object>> logMap = this.getlogMessageMap();
        formShowParameter.setCustomParam("logMap", logMap);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 确认后将选定报表的状态重置为未编制
     */
    private void actionDelete() {
        if (!checkSelected()) return;
        // Nothing changes here. The reset happens in the handler for "btn_delete" after the user
        // confirms, and report data is kept.
        this.getView().showConfirm(
                ResManager.loadKDString("确定将已选定报表的状态重置为“未编制”？重置为未编制状态的报表将会保留报表数据。",
                        "ReportListPlugin_35", "fi-bcm-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_delete"));
    }

    /**
     * 报表状态：完成，打回，取消，上报 ，点击事件进行中间处理
     * key
     * baritemap_ok：完成
     * baritemap_submit：上报
     * baritemap_return：打回
     * baritemap_cancel: 取消
     */
    private void templatesStatusClickEvent(String srcItemKey, Map<String, String> data) {
        // Any other key returns before any query or cache change.
        List<String> itemKeys = Lists.newArrayList("baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_return");
        if (!itemKeys.contains(srcItemKey)) {
            return;
        }
        // This stays empty unless completion runs its check.
        Map<Pair<Object, Object>, CheckResultenum> results = new HashMap<>();
        DynamicObject[] templates = getSelectTemplates(true);
        //勾稽检查结果
        if ("baritemap_ok".equals(srcItemKey)) {

            List<String> otherDim = Lists.newArrayList("model", "scenario", "year", period, "currency");
            Map<String, String> map = getCurrentFilterParam(otherDim, "number");
            // The notification does not end the method. Processing continues with an empty result
            // map.
            if (null == map) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。", "ReportListPlugin_57", "fi-bcm-formplugin"));
            } else {
                // This is true only when the plugin is in neither consolidation nor report query.
                boolean fromCompiling = !isCsl() && !isFromReportQuery();//是否编制端，合并或报表查询是非编制端
                long cslschemeId = ((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id");
                results = ReportServiceHelper.checkUpChkForCt(map, templates, false, fromCompiling, getModelId(), getModelNumber(), isCsl(), isCWPReport(),isFromReportQuery(),isCycleTablesView(),isShowCTStatus(),this.getSelectedPks(),cslschemeId);
            }
        }
        //去掉操作成功后的跳转
        ((ClientViewProxy) getView().getService(IClientViewProxy.class)).removeAction("showForm");
        // No further work is done when getSelectTemplates returns null.
        if (templates != null) {
            //设置总记录数，用于默认提示语的描述
            OperationResult operationResult = new OperationResult();
            operationResult.setBillCount(templates.length);
            //完成成功数据
            List<Object> successIds = new ArrayList<>();
            //未编制的报表
            List<DynamicObject> NotSaveTemplate = new ArrayList<>();
            //状态不正确的
            List<String> WrongStatusTemplateName = new ArrayList<>();
            //勾稽校验不通过的
            List<String> CheckErrorTemplateName = new ArrayList<>();
            //修改后的报表状态
            ReportStatusEnum reportStatus = null;
            String opName = "";
            List<Long> templateIdList = new ArrayList<>(16);
            // This can hold duplicates; it is turned into a set for the cycle-table preparation.
            List<Long> baseEntityIdSet = new ArrayList<>(16);
            Map<Long, Long> entityMap = new HashMap<>(16);
            //收集模板id及组织对应的基础成员id
            for (DynamicObject template : templates) {
                long templateId = template.getLong("template.id");
                templateIdList.add(templateId);
                long entityId = template.getLong("entity.id");
                // The base member is looked up once per selected row, so duplicate entities repeat
                // the lookup.
                Long baseMemberId = QueryMemberDetailsHelper.getBaseMemberId(entityId, "bcm_entitymembertree");
                entityMap.put(entityId,baseMemberId);
                baseEntityIdSet.add(baseMemberId);
            }
            DynamicObject sceneObj = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
            DynamicObject period = (DynamicObject) this.getModel().getValue(ReportListPlugin.period);
            DynamicObject cyobj = (DynamicObject) this.getModel().getValue("currency");
            QFilter modelid = new QFilter("model", "=", this.getModelId());
            QFilter scenceid = new QFilter("scene", "=", sceneObj.getLong("id"));
            QFilter fyid = new QFilter("fyear", "=", yearObj.getLong("id"));
            QFilter periodid = new QFilter(ReportListPlugin.period, "=", period.getLong("id"));
            QFilter templateId = new QFilter("template", "in", templateIdList);
            QFilter entityid = new QFilter("entity", "in", baseEntityIdSet);
            DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id,reportstatus,model,fyear,period,scene,currency,entity,template",
                    new QFilter[]{modelid, scenceid, fyid, periodid, templateId, entityid,getReportTypeFilter()});
            HashMap<String, DynamicObject> objectObjectHashMap = new HashMap<>(reports.size());
            for (DynamicObject report : reports) {
                // The key is model_fyear_period_currency_entity_template, e.g. model 10, year 20,
                // period 30, currency 40, entity 50, template 60 gives "10_20_30_40_50_60". Scene
                // is left out because the query already fixes it. A later duplicate row overwrites
                // an earlier one.
                String reportKey = String.format("%s_%s_%s_%s_%s_%s", report.getString("model"), report.getString("fyear"), report.getString(ReportListPlugin.period), report.getString("currency"), report.getString("entity"), report.getString("template"));
                objectObjectHashMap.put(reportKey, report);
            }
            Map<Long, Pair<Long, String>> orgId2CyDys = DimensionServiceHelper.getCurrencyDynaByOrgIds(getModelId(), baseEntityIdSet);
            //ct报表集合
            Map<Pair<Object, Object>, DynamicObject> orgCtReportMap = new HashMap<>(16);
            //组织+模板 -> 循环表id
            Map<Pair<Object, Object>,Long> ctOrgRptStatusMap = new HashMap<>(16);
            //temp+num name
            Map<Long,String> temNameMap = new HashMap<>(16);
            //当前模板对应的ct集合(可能为空)
            Map<Pair<Long, Long>, Set<Long>> pairMap = preDataForCtView(baseEntityIdSet.stream().collect(Collectors.toSet()),temNameMap);

            getCtReportRecord(orgCtReportMap, ctOrgRptStatusMap, entityMap, orgId2CyDys);
            //是否为多ct情况
            boolean  isDoCt = isCycleTablesView() && isShowCTStatus();
            if (isDoCt){
                // Complete and submit count the templates plus the cycle-table reports; cancel and
                // return count only the cycle-table reports. For example, 3 templates and 2 CT
                // reports give 5 or 2.
                operationResult.setBillCount(!"baritemap_cancel".equals(srcItemKey) && !"baritemap_return".equals(srcItemKey)?templates.length+orgCtReportMap.size():orgCtReportMap.size());
            }
            Set<String> failCtList = new HashSet<>(16);
            Map<Pair<Object, Object>, Pair<List<Long>,List<Long>>> orgCtCheckTemplateResult = new HashMap<>(16);
            Map<Pair<Object, Object>, Pair<List<Long>,List<Long>>> orgCtTemplateResult = new HashMap<>(16);
            //状态不正确的循环表名
            Set<String> wrongStatusCycleTableName = new HashSet<>(16);
            Set<Long> orgSet = new HashSet<>(16);
            List<Object> successIdsForCt = new ArrayList<>(16);
            Map<Long, String> allCtNameMap = new HashMap<>(16);

            for (DynamicObject template : templates) {
                Long orgId = entityMap.get(template.get("entity.id"));
                orgSet.add(orgId);
                //获取当前行管理组织+模板id
                Pair<Object, Object> pair = Pair.onePair(orgId, template.get("template.id"));
                Long ctId = null;
                if (ctOrgRptStatusMap != null && ctOrgRptStatusMap.containsKey(pair)) {
                    ctId = ctOrgRptStatusMap.get(pair);
                }
                // With no cycle table the pair is (org, null), so all plain templates of an
                // organisation share one bucket.
                Pair<Object, Object> pair1 = Pair.onePair(orgId, ctId);
                String ctReportStatus = null;
                String cycleTableName = null;
                //获取对应ct报表的po-表id-状态
                if (ctId != null && !orgCtReportMap.isEmpty() && orgCtReportMap.containsKey(pair1)) {
                    DynamicObject dynamicObject = orgCtReportMap.get(pair1);
                    // A cycle-table record can come from two entity types whose status and name
                    // fields differ. Each branch reads the fields of its own type.
                    if ("bcm_cycletablereport".equals(dynamicObject.getDynamicObjectType().getName())) {
                        ctReportStatus = dynamicObject.getString("cycletabstatus");
                        cycleTableName = dynamicObject.getDynamicObject("cycletable").getString("name");
                    } else {
                        ctReportStatus = dynamicObject.getString("reportstatus");
                        cycleTableName = dynamicObject.getString("cycletable.name");
                    }
                    allCtNameMap.put(ctId,cycleTableName);
                }
                Long reportid = template.getLong("report.id");
                String status = template.getString("reportstatus");
                Long id = template.getLong("template.id");
                // A report id of 0 means the list row carries no report. The report, if one
                // exists, is found by rebuilding its dimension key and looking it up.
                if (reportid.longValue() == 0L) {
                    String currencyNumber = template.getString("currency.number");
                    long currencyId;
                    // EC and DC are not stored on reports. They are replaced by the organisation's
                    // own currency id so the key matches the saved report's currency.
                    if ("EC".equals(currencyNumber) || "DC".equals(currencyNumber)) {
                        currencyId = orgId2CyDys.get(orgId).p1;
                    } else {
                        currencyId = template.getLong("currency.id");
                    }
                    // The parts must stay in the same order as the key built from the queried
                    // reports. The entity part is the base member id and the currency is the
                    // resolved one, so the two keys line up.
                    String templateKey = String.format("%s_%s_%s_%s_%s_%s", template.getString("model.id"), template.getString("fyear.id"), template.getString("period.id"), currencyId, Long.toString(orgId), template.getString("template.id"));
                    DynamicObject reportRecord = objectObjectHashMap.get(templateKey);
                    if (reportRecord != null) {
                        reportid = reportRecord.getLong("id");
                        status = reportRecord.getString("reportstatus");
                    }
                }
                // The check results are keyed by the row's own entity id, not the base member id.
                // Outside completion, or when no members were chosen, this is always null.
                CheckResultenum result = results.get(Pair.onePair(template.get("entity.id"), template.get("template.id")));
                String templatename = template.getString("template.name");
                // A mutable holder that the complete check receives; cancel, submit and return set
                // it directly below.
                AtomicBoolean flag = new AtomicBoolean(false);
                String message = null;
                boolean isContinue = false;
                switch (srcItemKey) {
                    //完成
                    case "baritemap_ok":
                        // Outside the multi-CT view completion always proceeds. Inside it,
                        // completion proceeds only while the cycle-table report is neither
                        // complete nor committed.
                        isContinue = !isDoCt;
                        if (isDoCt){
                            isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus)&&!ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                        }
                        verifyCompleteStatus(operationResult, template, status, successIds, reportid, isContinue,ctReportStatus,isDoCt,cycleTableName,successIdsForCt,wrongStatusCycleTableName,message,result,CheckErrorTemplateName,flag,NotSaveTemplate,WrongStatusTemplateName);
                        reportStatus = ReportStatusEnum.COMPLETE;
                        opName = ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]);
                        break;
                    //取消编制完成
                    case "baritemap_cancel":

                        if (isDoCt){
                            // Cancel in the multi-CT view needs a complete cycle-table report.
                            // Otherwise it needs the CT status to be neither complete nor
                            // committed, which holds when there is no CT record.
                            isContinue = ReportStatusEnum.COMPLETE.status().equals(ctReportStatus);
                        }else {
                            isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                        }
                        verifyCancelStatus(operationResult, template, status, successIds, reportid, isContinue,ctReportStatus,isDoCt,cycleTableName,successIdsForCt,wrongStatusCycleTableName,message);
                        reportStatus = ReportStatusEnum.WEAVING;
                        // Outside the multi-CT view, a template that belongs to a cycle table but
                        // did not succeed marks that table as failed.
                        flag.set(isDoCt?false:(!(successIds.contains(reportid) ) && ctId!=null));
                        opName = ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]);
                        break;
                    //上报
                    case "baritemap_submit":
                        // Submit always proceeds outside the multi-CT view. Inside it, the
                        // cycle-table report must already be complete.
                        isContinue = !isDoCt || ReportStatusEnum.COMPLETE.status().equals(ctReportStatus);
                        verifySubmitStatus(operationResult, template, status, successIds, reportid, isContinue,ctReportStatus,isDoCt,cycleTableName,successIdsForCt,wrongStatusCycleTableName,message);
                        reportStatus = ReportStatusEnum.COMMIT;
                        opName = ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]);
                        // Unlike cancel and return, submit sets the failure flag in both views. A
                        // report counts as successful if it is in either success list.
                        flag.set(!(successIds.contains(reportid) || successIdsForCt.contains(reportid) ) && ctId!=null);
                        break;
                    //打回
                    case "baritemap_return":
                        if (isDoCt){
                            isContinue = ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                        }else{
                            isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                        }
                        verifyBackStatus(operationResult, template, status, templatename, successIds, reportid, isContinue,ctReportStatus,isDoCt,cycleTableName,wrongStatusCycleTableName,message,failCtList);
                        reportStatus = ReportStatusEnum.BACK;
                        opName = ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]);
                        flag.set(isDoCt?false:(!(successIds.contains(reportid) ) && ctId!=null));
                        break;
                    default:
                        break;
                }
                //返回ct报表的参数计算
                if (!orgCtCheckTemplateResult.containsKey(pair1)){
                    orgCtCheckTemplateResult.put(pair1, Pair.onePair(new ArrayList<>(16),new ArrayList<>(16)));
                }

                if (!orgCtTemplateResult.containsKey(pair1)){
                    orgCtTemplateResult.put(pair1, Pair.onePair(new ArrayList<>(16),new ArrayList<>(16)));
                }
                // Only rows with an existing report that passed the status gate are sorted into
                // success or failure.
                if (reportid.longValue() != 0L && isContinue){
                    if (flag.get()){
                        orgCtCheckTemplateResult.get(pair1).p2.add(reportid);
                        failCtList.add(cycleTableName);
                        orgCtTemplateResult.get(pair1).p2.add(id);
                    }
                    else {
                        orgCtCheckTemplateResult.get(pair1).p1.add(reportid);
                        orgCtTemplateResult.get(pair1).p1.add(id);

                        if (!successIds.contains(reportid) || !successIdsForCt.contains(reportid)){
                            successIdsForCt.add(reportid);
                        }
                    }
                }

                // Rows without a report are recorded only for completion. A failed check puts id 0
                // into the report failure list.
                if (reportid.longValue() == 0L){
                    if (srcItemKey.equals("baritemap_ok")){
                        if (result == CheckResultenum.FAIL){
                            orgCtCheckTemplateResult.get(pair1).p2.add(reportid);
                            orgCtTemplateResult.get(pair1).p2.add(id);
                        }else {
                            orgCtTemplateResult.get(pair1).p1.add(id);
                        }
                    }
                }

            }

            // The label is cached for the confirm callback. srcItemKey is fixed, so every row sets
            // the same label.
            getPageCache().put("opName", opName);
            //先确定有无未编制
            if ("baritemap_ok".equals(srcItemKey) || "baritemap_submit".equals(srcItemKey)) {
                mergeOperationResult(pairMap, orgCtCheckTemplateResult, operationResult, temNameMap, allCtNameMap, NotSaveTemplate, orgCtTemplateResult, wrongStatusCycleTableName, failCtList);
            }
            //若存在未编制的报表，选择是否标记为完成
            if (!NotSaveTemplate.isEmpty()) {

                // The confirm callback runs in a later request, so everything it needs is parked
                // in the page cache. These keys must match the ones the
                // "confirm_allcompletereport" handler reads back.
                getPageCache().put("saveReportIds", SerializationUtils.toJsonString(successIds));
                getPageCache().put("notSaveTemplate", ObjectSerialUtil.toByteSerialized(NotSaveTemplate));
                getPageCache().put("WrongStatusTemplateName", SerializationUtils.toJsonString(WrongStatusTemplateName));
                getPageCache().put("CheckErrorTemplateName", SerializationUtils.toJsonString(CheckErrorTemplateName));
                getPageCache().put("wrongStatusCycleTableName",SerializationUtils.toJsonString(wrongStatusCycleTableName));
                // Cycle-table state is cached only in the multi-CT view and only when there is
                // something to apply. Otherwise the callback finds none of these keys.
                if (!orgCtCheckTemplateResult.isEmpty() && !orgCtReportMap.isEmpty()&&!ctOrgRptStatusMap.isEmpty()&&isDoCt){
                    getPageCache().put("ct_org_rptstatusmap",SerializationUtils.serializeToBase64(ctOrgRptStatusMap));
                    getPageCache().put("org_ct_reportList",SerializationUtils.serializeToBase64(orgCtReportMap));
                    getPageCache().put("org_ct_template_result",SerializationUtils.serializeToBase64(orgCtCheckTemplateResult));
                    getPageCache().put("org_ctnumber_faillist",SerializationUtils.toJsonString(failCtList));
                    getPageCache().put("org_select_list",SerializationUtils.toJsonString(orgSet));
                    getPageCache().put("saveReportIdsforct", SerializationUtils.toJsonString(successIdsForCt));
                    getPageCache().put("operationResult", ObjectSerialUtil.toByteSerialized(operationResult));
                    getPageCache().put("pairMap", ObjectSerialUtil.toByteSerialized(pairMap));
                    getPageCache().put("orgCtTemplateResult", ObjectSerialUtil.toByteSerialized(orgCtTemplateResult));
                    getPageCache().put("temNameMap", ObjectSerialUtil.toByteSerialized(temNameMap));
                    getPageCache().put("allCtNameMap", ObjectSerialUtil.toByteSerialized(allCtNameMap));
                }
                // The answer is handled under "confirm_allcompletereport" using the cached state
                // above.
                this.getView().showConfirm(
                        ResManager.loadKDString("部分报表未编制，是否确认标记编制完成？",
                                "ReportListPlugin_47", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_allcompletereport"));
            } else {//直接标记为完成

                actionComplete( successIds, WrongStatusTemplateName, CheckErrorTemplateName, operationResult, reportStatus,srcItemKey, wrongStatusCycleTableName, failCtList, data);
                if (isDoCt && !orgCtCheckTemplateResult.isEmpty() && !orgCtReportMap.isEmpty()){
                    if (!successIdsForCt.isEmpty()){
                        // Cycle-table successes are merged in before the CT step, so from here
                        // successIds no longer holds only template reports.
                        successIds.addAll(successIdsForCt);
                    }
                    actionCompleteForCtrpt(reportStatus,orgCtCheckTemplateResult, orgCtReportMap,successIds,orgSet,srcItemKey);
                }else {
                    // With no cycle-table step to run, the shared log map is cleared.
                    logMessageMap = null;
                }

            }

        }

    }

}
