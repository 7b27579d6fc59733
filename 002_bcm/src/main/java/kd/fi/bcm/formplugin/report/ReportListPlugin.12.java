package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.report.CheckResultEnum;
import kd.fi.bcm.common.enums.template.CycleTableTaskEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.ReportRecordUtil;

@SuppressWarnings("unchecked")
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList {

    private static Map<String, ArrayList<Object>> logMessageMap = null;

    /**
     * 自动单据提交流程
     */
    private void autoCommitOrgProcess(Set<Long> orgIds) {
        // Runs only in the cycle-table view with status shown and when model parameter CM036 is
        // on.
        if (!(this.isCycleTablesView() && this.isShowCTStatus())
                || !ConfigServiceHelper.getBoolParam(getModelId(), "CM036")) {
            return;
        }
        //ct到组织映射
        Map<Long, Set<Long>> cycleTablesDisByOrg = CycleTablesServiceHelper.getCycleTablesDisByOrg(getModelId(), orgIds);
        Map<Long, Set<Long>> map = new HashMap<>(cycleTablesDisByOrg.size());
        Set<Long> ctSet = new HashSet<>(16);
        // Only cycle tables of the ONLYREJECT task in this model, and in the current scenario when
        // F7 values exist, can trigger automatic submission.
        QFilter qFilter = new QFilter("belongtask", QCP.equals, CycleTableTaskEnum.ONLYREJECT.getCode());
        qFilter.and("model", QCP.equals, getModelId());
        HashMap<String, Long> f7id = getF7id(null);
        if (f7id != null) {
            qFilter.and("scenario", QCP.equals, f7id.get("scenariof7id"));
        }
        List<Object> list = QueryServiceHelper.queryPrimaryKeys("bcm_cycletable",
                new QFilter[]{qFilter}, "number", -1);
        if (list.isEmpty()) {
            return;
        }
        // Keeps, per organization, only the distributed cycle tables that are in the ONLYREJECT
        // list; organizations with none are left out of the map.
        cycleTablesDisByOrg.forEach((orgId, ctIds) -> {
            if (ctIds != null && !ctIds.isEmpty()) {
                ctIds.forEach(id -> {
                    if (list.contains(id)) {
                        if (!map.containsKey(orgId)) {
                            map.put(orgId, new HashSet<>(16));
                        }
                        map.get(orgId).add(id);
                        ctSet.add(id);
                    }
                });
            }
        });
        if (ctSet.isEmpty() || map.isEmpty()) {
            return;
        }
        QFilter statusFilter = new QFilter("cycletabstatus", QCP.equals, ReportStatusEnum.COMMIT.status());
        QFilter orgFilter = new QFilter("entity", QCP.in, map.keySet());
        QFilter ctQfilter = new QFilter("cycletable", QCP.in, ctSet);
        DynamicObjectCollection objects = QueryServiceHelper.query("bcm_cycletablereport",
                "id,entity.id,cycletable.id",
                new QFilter[]{getFilter(getF7id(null)), statusFilter, orgFilter, ctQfilter});
        if (objects == null || objects.isEmpty()) {
            return;
        }
        // Removing every table that already has a committed report leaves, per organization, the
        // tables still outstanding.
        objects.forEach(dyo -> {
            if (map.get(dyo.getLong("entity.id")) != null) {
                map.get(dyo.getLong("entity.id")).remove(dyo.getLong("cycletable.id"));
            }
        });
        Set<Long> commitOrgs = new HashSet<>(orgIds.size());
        // Only organizations whose only-reject cycle tables all have a committed report end up
        // with an empty set here. Organizations with no matching only-reject table never entered
        // the map, so they are never auto-submitted.
        map.forEach((key, value) -> {
            if (value == null || value.isEmpty()) {
                commitOrgs.add(key);
            }
        });
        if (commitOrgs.isEmpty()) {
            return;
        }
        // Without the F7 model, scenario, year and period ids the member numbers cannot be
        // resolved, so nothing is submitted.
        HashMap<String, Long> F7idMap = getF7id(null);
        if (F7idMap == null) {
            return;
        }
        Long modelId = F7idMap.get("modelf7id");
        Long scenarioId = F7idMap.get("scenariof7id");
        Long yearId = F7idMap.get("yearf7id");
        Long periodId = F7idMap.get("periodf7id");
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String sceneNumber = MemberReader.findScenaMemberById(modelNumber, scenarioId).getNumber();
        String yearNumber = MemberReader.findFyMemberById(modelNumber, yearId).getNumber();
        String periodNumber = MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber();
        commitOrgs.forEach(orgId -> {
            McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, orgId);
            String orgNumber = orgNode.getNumber();
            FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber)
                    , SimpleItem.newOne(scenarioId, sceneNumber)
                    , SimpleItem.newOne(yearId, yearNumber)
                    , SimpleItem.newOne(periodId, periodNumber));
            List<SimpleItem> orgList = Collections.singletonList(SimpleItem.newOne(orgId, orgNumber));
            fixedItem.setOrgList(orgList);
            MergeControlService mergeControlService = MergeControlService.getInstance();
            // Organizations whose flow is already submitted are skipped. For the rest, leaf
            // organizations that need calculation are calculated first, then the commit stage
            // operation runs.
            if (!mcStatus.getFlow().isSubmit()) {
                if(mcStatus.getCalculate().isNeeded() && orgNode.isLeaf()) {
                    MergeCondition mergeCondition = mergeControlService.getDefaultCalculateCondition();
                    mergeControlService.syncExecuteCalculate(fixedItem, mergeCondition);
                }
                Map<String, Object> stageConditionMap = new HashMap<>(16);
                stageConditionMap.put("stepid", null);
                stageConditionMap.put("opinion", ResManager.loadKDString("报表上报联动提交", "MergeControlPlugin_176", "fi-bcm-formplugin"));
                stageConditionMap.put("includeson", "1");
                stageConditionMap.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
                stageConditionMap.put("isEc", "EC");
                ResultBox resultBox = mergeControlService.stageOp(fixedItem, stageConditionMap);
                if (!resultBox.isSuccess()) {
                    List<MessageInfo> messageList = resultBox.getMessageList();
                    List<String> errorMsg = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
                    // One notification per organization; failure messages from the result box are
                    // joined with commas.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("组织[%1$s]在[%2$s]年[%3$s]期[%4$s]情景下的本位币流程提交失败：[%5$s]",
                            "ReportListPlugin_126", "fi-bcm-formplugin"),
                            orgNode.getName()
                            , MemberReader.findFyMemberById(modelNumber, yearId).getName()
                            , MemberReader.findPeriodMemberById(modelNumber, periodId).getName()
                            , MemberReader.findScenaMemberById(modelNumber, scenarioId).getName()
                            , String.join(",", errorMsg)));
                } else {
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("组织[%1$s]在[%2$s]年[%3$s]期[%4$s]情景下的本位币流程已经提交",
                            "ReportListPlugin_99", "fi-bcm-formplugin"),
                            orgNode.getName()
                            , MemberReader.findFyMemberById(modelNumber, yearId).getName()
                            , MemberReader.findPeriodMemberById(modelNumber, periodId).getName()
                            , MemberReader.findScenaMemberById(modelNumber, scenarioId).getName()));
                }
            }
        });

    }

    /**
     * 操作结果信息
     */
    public void dealOperationResult(OperationResult operationResult, String message) {
        // Adds a single error-level entry carrying the message to the operation result.
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setMessage(message);
        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        operationResult.addErrorInfo(operateErrorInfo);
    }

    /**
     * 周期表状态映射信息
     */
    public void getCtReportRecord(Map<Pair<Object, Object>, DynamicObject> orgCtReportMap,
                                  Map<Pair<Object, Object>, Long> ctOrgRptStatusMap,
                                  Map<Long, Long> entityMap,
                                  Map<Long, Pair<Long, String>> orgId2CyDys) {
        QFilter filter = new QFilter("id", QCP.in, getSelectedPks());
        BillList billList = (BillList) this.getView().getControl("billlistap");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billList.getEntityType().getName(),
                getSelector(), new QFilter[]{filter});
        List<DynamicObject> objectList = dynamicObjectCollection.stream().collect(Collectors.toList());
        // flag is true unless this is the cycle-table view with status shown; in that case the
        // selected rows are templates, and their cycle-table reports are loaded instead.
        boolean flag = !isShowCTStatus() || !isCycleTablesView();
        if (flag) {
            Set<Long> templateIds = new HashSet<>(dynamicObjectCollection.size());
            dynamicObjectCollection.forEach(dynamicObject -> templateIds.add(dynamicObject.getLong("template.id")));
            QFilter templateFilter = new QFilter("report_entry.template.id", QCP.in, templateIds);
            QFilter orgFilter = new QFilter("entity.id", QCP.in, entityMap.values());
            // The currency field must hold a value; EC and DC both skip the currency filter.
            DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
            currencyF7model.getLong("id");
            boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number"))
                    || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
            QFilter currencyfilter = null;
            if (!isEcCurrency) {
                currencyfilter = new QFilter("currency", QCP.equals, currencyF7model.getLong("id"));
            } else {
                // A filter that always matches, so the filter array keeps the same shape whether
                // or not a currency restriction applies.
                currencyfilter = new QFilter("1", QCP.equals, 1);
            }
            DynamicObject[] objects = BusinessDataServiceHelper.load("bcm_cycletablereport",
                    "id,entity,entity.id,cycletable,cycletable.name,cycletabstatus,report_entry,report_entry.template,currency.id",
                    new QFilter[]{templateFilter, getFilter(getF7id(null)), orgFilter, currencyfilter});
            objectList.clear();
            // Replaces the selected rows with the loaded cycle-table reports. The result is a
            // fixed-size list, so it is only read afterwards.
            objectList = Arrays.asList(objects.clone());
            if (isEcCurrency) {
                // With EC or DC no currency filter was applied, so rows are kept only when their
                // currency equals the organization's entry in orgId2CyDys. Organizations missing
                // from that map are dropped.
                objectList = objectList.stream().filter(dyn -> orgId2CyDys.get(dyn.getLong("entity.id")) != null && orgId2CyDys.get(dyn.getLong("entity.id")).p1 == dyn.getLong("currency.id")).collect(Collectors.toList());
            }
        }
        objectList.forEach(dynamicObject -> {
            Long ctId = dynamicObject.getLong("cycletable.id");
            // Rows not linked to a cycle table carry no status to map and are skipped.
            if (ctId == null || 0 == ctId) {
                return;
            }
            Long orgId = dynamicObject.getLong("entity.id");
            if (!flag) {
                // In the cycle-table view the row's entity id is translated through entityMap; an
                // id missing from the map yields a null organization key.
                orgId = entityMap.get(orgId);
            }
            orgCtReportMap.put(Pair.onePair(orgId, ctId), dynamicObject);
            Set<Long> templateIdSet = getSelectTemplateIdSet(ctId.toString());
            // Outside the cycle-table view, when no templates are selected for this cycle table,
            // the templates listed on the report entries are used instead.
            if (!isCycleTablesView() && (templateIdSet == null || templateIdSet.isEmpty())) {
                if (dynamicObject.getDynamicObjectCollection("report_entry") != null) {
                    templateIdSet = new HashSet<>(16);
                    for (DynamicObject dyo : dynamicObject.getDynamicObjectCollection("report_entry")) {
                        templateIdSet.add(dyo.getLong("template.id"));
                    }
                }
            }
            if (!templateIdSet.isEmpty()) {
                for (Long id : templateIdSet) {
                    // Keyed by (organization, template); a later cycle table sharing the same pair
                    // overwrites the earlier value.
                    ctOrgRptStatusMap.put(Pair.onePair(orgId, id), dynamicObject.getLong("cycletable.id"));
                }
            }

        });
    }

    @SuppressWarnings("unchecked")
    private void actionCompleteForCtrpt(ReportStatusEnum reportStatus,
                                        Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult,
                                        Map<Pair<Object, Object>, DynamicObject> orgCtReportMap,
                                        List<Object> successIds, Set<Long> orgSet, String itemkey) {
        if (orgCtCheckTemplateResult == null
                || orgCtCheckTemplateResult.isEmpty()) {
            return;
        }
        //获取报表物理id
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bcm_reportentity", "id,template.id", new QFilter("id", QCP.in, successIds).toArray());
        //完全不存在
        List<DynamicObject> notSaveCtFail = new ArrayList<>(16);
        List<DynamicObject> notSaveCt = new ArrayList<>(16);
        //存在对应的周期表报表
        List<Long> saveCtFail = new ArrayList<>(16);
        //存在对应的周期表报表且所有模板检查没通过
        List<Long> saveCtFailAll = new ArrayList<>(16);
        List<Long> saveCt = new ArrayList<>(16);
        //映射周期表的所有报表
        Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList = new HashMap<>(16);
        List<String> failCtNumberList = new ArrayList<>(16);
        orgCtCheckTemplateResult.entrySet().forEach(entry -> {
            Pair<Object, Object> pair = entry.getKey();
            List<Long> failList = entry.getValue().p2;
            List<Long> successList = entry.getValue().p1;
            // A pair with no checked templates changes nothing and is skipped.
            if (failList.isEmpty() && successList.isEmpty()) {
                return;
            }
            DynamicObject dynamicObject = orgCtReportMap.get(pair);
            // A cycletablerpt.id of 0 means no cycle-table report exists yet for this organization
            // and cycle table, so the row is queued for creation rather than update.
            boolean isNotExitCtreport = dynamicObject.getLong("cycletablerpt.id") == 0;
            if (failList.isEmpty()) {
                if (!orgCtReportList.containsKey(pair)) {
                    orgCtReportList.put(pair, new ArrayList<>(16));
                }
                successList.forEach(id -> orgCtReportList.get(pair).add(objectMap.get(id)));
                if (isNotExitCtreport) {
                    // 所有模板检查通过：当周期表上没有相关报表时需要新建一张报表并将状态改为编制完成
                    notSaveCt.add(dynamicObject);
                } else {
                    // 所有模板检查通过：当周期表上有报表时，按检查成功更新报表
                    saveCt.add(dynamicObject.getLong("cycletablerpt.id"));
                }
            } else if (successList.isEmpty()) {
                // Any failed template marks the cycle table number as failed, which decides the
                // success or failure log text below.
                failCtNumberList.add(dynamicObject.getString("cycletable.number"));
                if (isNotExitCtreport) {
                    //  当周期表上没有相关报表时则报表状态新建编制中
                    notSaveCtFail.add(dynamicObject);
                } else {
                    // 所有模板检查没通过：当周期表上有报表时，按检查失败更新报表
                    saveCtFailAll.add(dynamicObject.getLong("cycletablerpt.id"));
                }
            } else {
                failCtNumberList.add(dynamicObject.getString("cycletable.number"));
                if (isNotExitCtreport) {
                    // 部分模板检查没通过且没有对应的周期表报表，需要生成一张新的报表，报表的状态是编制中
                    notSaveCtFail.add(dynamicObject);
                } else {
                    // 部分模板检查没通过且有对应的周期表报表，需要更新报表
                    saveCtFail.add(dynamicObject.getLong("cycletablerpt.id"));
                }
            }
        });
        // 保存周期表
        // 所有模板检查没通过：当周期表上有报表时，按检查失败更新报表
        if (!saveCtFailAll.isEmpty()) {
            // Existing reports are updated with FAIL when every template failed, OTHER when only
            // some failed, and SUCCESS when all passed; missing reports are created as WEAVING or
            // COMPLETE.
            ReportRecordUtil.updateCtReportStatus(reportStatus, saveCtFailAll.toArray(), CheckResultEnum.FAIL.index, orgCtReportList);
        }
        // 当周期表上没有相关报表时则报表状态新建编制中
        if (!notSaveCtFail.isEmpty()) {
            ReportRecordUtil.batchSaveNewCtReportRecords(notSaveCtFail, ReportStatusEnum.WEAVING, orgCtReportList);
        }
        // 所有模板检查通过：当周期表上没有相关报表时需要新建一张报表并将状态改为编制完成
        if (!notSaveCt.isEmpty()) {
            ReportRecordUtil.batchSaveNewCtReportRecords(notSaveCt, ReportStatusEnum.COMPLETE, orgCtReportList);
        }
        // 部分模板检查没通过且有对应的周期表报表，需要更新报表
        if (!saveCtFail.isEmpty()) {
            ReportRecordUtil.updateCtReportStatus(reportStatus, saveCtFail.toArray(), CheckResultEnum.OTHER.index, orgCtReportList);
        }
        // 所有模板检查通过：当周期表上有报表时，按检查成功更新报表
        if (!saveCt.isEmpty()) {
            ReportRecordUtil.updateCtReportStatus(reportStatus, saveCt.toArray(), CheckResultEnum.SUCCESS.index, orgCtReportList);
        }
        if (logMessageMap != null) {
            List selectIds = new ArrayList(16);
            Iterator<Map.Entry<String, ArrayList<Object>>> it = logMessageMap.entrySet().iterator();
            while (it.hasNext()) {
                selectIds.add(it.next().getKey());
            }
            for (Object selectId : selectIds) {
                // Entries holding exactly five values are treated as cycle-table log entries;
                // index 0 is the organization, 2 the number and 3 the name used below.
                boolean isCt = logMessageMap.get(selectId.toString()).size() == 5;
                if (isCt) {
                    Object org = logMessageMap.get(selectId.toString()).get(0);
                    Object number = logMessageMap.get(selectId.toString()).get(2);
                    Object name = logMessageMap.get(selectId.toString()).get(3);
                    // Only these four actions write a log line; any other item key logs nothing.
                    if ("baritemap_cancel".equals(itemkey)) {
                        if (!failCtNumberList.contains(number)) {
                            writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,取消编制完成成功", "ReportListPlugin_53", "fi-bcm-formplugin"), org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,取消编制完成失败", "ReportListPlugin_54", "fi-bcm-formplugin"), org, number, name));
                        }
                    }
                    if ("baritemap_ok".equals(itemkey)) {
                        if (!failCtNumberList.contains(number)) {
                            writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,编制完成成功", "ReportListPlugin_55", "fi-bcm-formplugin"), org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,编制完成失败", "ReportListPlugin_56", "fi-bcm-formplugin"), org, number, name));
                        }
                    }
                    if ("baritemap_submit".equals(itemkey)) {
                        if (!failCtNumberList.contains(number)) {
                            writeLog(ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,上报成功", "ReportListPlugin_41", "fi-bcm-formplugin"), org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,上报失败", "ReportListPlugin_42", "fi-bcm-formplugin"), org, number, name));
                        }
                    }
                    if ("baritemap_return".equals(itemkey)) {
                        if (!failCtNumberList.contains(number)) {
                            writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,打回成功", "ReportListPlugin_45", "fi-bcm-formplugin"), org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,打回失败", "ReportListPlugin_46", "fi-bcm-formplugin"), org, number, name));
                        }
                    }
                }
            }
        }
        // The map is static, so it is cleared after every run to keep these log entries from being
        // written again on the next action.
        logMessageMap = null;

        // Auto-submission runs only for the submit action and only when at least one existing
        // cycle-table report passed every template check; newly created reports in notSaveCt do
        // not trigger it.
        if("baritemap_submit".equals(itemkey)&& !saveCt.isEmpty()){
            //周期表上报后自动提交组织流程
            autoCommitOrgProcess(orgSet);
        }
        refreshList();

    }

    public Long entityStoredOrShared(DynamicObject template) {
        // Returns entity.copyfrom when it is non-zero, otherwise entity.id.
        if (template.getLong("entity.copyfrom") != 0) {
            return template.getLong("entity.copyfrom");
        } else {
            return template.getLong("entity.id");
        }
    }

}
