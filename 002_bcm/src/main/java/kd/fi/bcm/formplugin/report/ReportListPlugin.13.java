package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import com.google.common.collect.TreeMultimap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.template.util.SaveTemplateUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList {
    /**
     * Each value list holds org, report id, number and name at indexes 0 to 3. A fifth element
     * marks a cycle table.
     */
    private static Map<String, ArrayList<Object>> logMessageMap = null;

    /**
     * 执行报表状态变更操作（编制完成、取消编制完成、上报、打回）后的结果回写
     * @param successIds 执行成功的报表Ids
     * @param WrongStatusTemplateNames 状态错误的list
     * @param CheckErrorTemplateNames 校验未通过报表的list
     * @param operationResult operationResult
     * @param reportStatus reportStatus
     * @param itemkey 方法key
     * @param wrongStatusCycleTableName 状态错误的循环套表名称set
     * @param failCtList 错误循环套表name
     * @param data 上报、打回时的描述数据
     */
    private void actionComplete(List<Object> successIds, List<String> WrongStatusTemplateNames,
        List<String> CheckErrorTemplateNames, OperationResult operationResult, ReportStatusEnum reportStatus,
        String itemkey, Set<String> wrongStatusCycleTableName, Set<String> failCtList, Map<String, String> data) {
        // Stays empty when no report succeeded, so no submit tip is shown in that case.
        List<String> tipMsg = new ArrayList<>(10);
        if (!successIds.isEmpty()) {
            // TX.required joins an open transaction or starts one. Any failure rolls back the
            // status update, the description save and the task sync together, and is rethrown as
            // KDBizException carrying only the message.
            try (TXHandle tx = TX.required()) {
                try {
                    tipMsg = ReportServiceHelper.updateReportStatus(reportStatus, successIds.toArray());
                    //描述存值
                    if (("baritemap_submit".equals(itemkey) || "baritemap_return".equals(itemkey)) && data != null) {
                        ReportServiceHelper.updateDescription(successIds.toArray(), data);
                        ReportServiceHelper.saveDescriptionData(getModelId(),successIds.toArray(),data,itemkey);
                    }
                    // Builds bcm_reportentity objects with only the id set, one per successful
                    // report, as input for the task status sync.
                    DynamicObject[] successRec = new DynamicObject[successIds.size()];
                    for (int i = 0; i < successIds.size(); i++) {
                        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
                        report.set("id", successIds.get(i));
                        successRec[i] = report;
                    }
                    MyTaskStatusHelper.synchronizeTaskStatus(successRec, false);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        int error = 0;// 异常的记录数
        for (String ss : WrongStatusTemplateNames) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo
                .setMessage(String.format(ResManager.loadKDString(" %s:只可对状态为编制中、已打回的报表执行编制完成操作。", "ReportListPlugin_51", "fi-bcm-formplugin", new Object[0]), ss));
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
        }
        // 校验未通过的加入错误信息
        for (String ss : CheckErrorTemplateNames) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo
                .setMessage(String.format(ResManager.loadKDString(" %s:校验检查不通过，不能执行编制完成操作。", "ReportListPlugin_52", "fi-bcm-formplugin", new Object[0]), ss));
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
        }
        // Selected rows minus successes. The two message loops above do not change this count.
        error = getSelectedPks().length - successIds.size();
        // 正常的记录，前段需要显示成功信息
        for (Object obj : successIds) {
            operationResult.addSuccessPkId(obj);
        }
        String message = null;// 错误类型拼接的字符串
        // Only the four action keys set a message. It is appended to each wrong-status cycle table
        // name.
        switch (itemkey) {
            case "baritemap_ok":
                message = ResManager.loadKDString(" : 只可对状态为未编制、编制中和已打回的套表执行编制完成操作。", "ReportListPlugin_91", "fi-bcm-formplugin", new Object[0]);
                break;
            case "baritemap_cancel":
                message = ResManager.loadKDString(" : 只可对状态为编制完成的套表执行取消编制完成的操作。", "ReportListPlugin_92", "fi-bcm-formplugin", new Object[0]);
                break;
            case "baritemap_submit":
                message = ResManager.loadKDString(" : 只可上报编制完成状态的套表。", "ReportListPlugin_93", "fi-bcm-formplugin", new Object[0]);
                break;
            case "baritemap_return":
                message = ResManager.loadKDString(" : 只可打回已上报状态的套表。", "ReportListPlugin_94", "fi-bcm-formplugin", new Object[0]);
                break;
        }
        if (isCycleTablesView() && isShowCTStatus()) {
            // Each failed cycle table adds one to the count, and each wrong-status table adds
            // another in the loop below.
            error += failCtList.size();
            failCtList.forEach(failNumber -> {
                // A table that already has a wrong-status message gets no generic failure message,
                // so each table is reported only once.
                boolean ctFailMsgIsExist = Objects.nonNull(wrongStatusCycleTableName) && !wrongStatusCycleTableName.isEmpty() && wrongStatusCycleTableName.contains(failNumber);
                if (!ctFailMsgIsExist) {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("套表 %s : 执行失败", "ReportListPlugin_97", "fi-bcm-formplugin", new Object[0]), failNumber));
                    operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                    operationResult.addErrorInfo(operateErrorInfo);
                }
            });
            for (String ss : wrongStatusCycleTableName) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(ss+ message);
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                error += 1;
            }
        }
        //无失败套表时，按单据数补足成功记录
        if (failCtList.isEmpty() && isCycleTablesView() && isShowCTStatus()){
            // Pads success entries so that bill count equals successes plus errors. For example,
            // 10 bills with 6 successes and 2 errors gives a count of 2, adding ids 0 and 1.
            int count = operationResult.getBillCount() - operationResult.getSuccessPkIds().size() - operationResult.getAllErrorInfo().size();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    operationResult.addSuccessPkId(i);
                }
            }
        }
        if ("baritemap_ok".equals(itemkey)) {
            if (isCycleTablesView() && isShowCTStatus()) {
                // In the cycle table view the earlier total is discarded. Errors are recounted
                // with every error code except the UNWEAVE status value counted, and a null code
                // is counted as an error.
                error = 0;
                for (OperateErrorInfo errorInfo : operationResult.getAllErrorInfo()) {
                    if (errorInfo.getErrorCode() == null || !ReportStatusEnum.UNWEAVE.status().equals(errorInfo.getErrorCode())) {
                        error += 1;
                    }
                }
            }
            ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null, error);
        } else {
            ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null);
        }
        if ("baritemap_submit".equals(itemkey) || "baritemap_return".equals(itemkey)) {
            // The tree is refreshed only when the cycle tables tab is the selected one.
            String currentTab = getPageCache().get("tabSelected");
            if (currentTab != null && "tabpageap_cycletables".equals(currentTab)) {
                refreshTree(getModelId());
            }
        }
        refreshBillList(getF7id(null));

        // Tips from the status update are shown only after submit, one per line.
        if ("baritemap_submit".equals(itemkey) && !tipMsg.isEmpty()) {
            StringBuilder allTipMsg = new StringBuilder();
            for (String msg : tipMsg) {
                allTipMsg.append(msg).append('\n');
            }
            getView().showTipNotification(allTipMsg.toString());
        }

        boolean flag = isCycleTablesView() && isShowCTStatus();
        HashMap<String, String> reportIdMap = new HashMap<>(16);
        // In the cycle table view successIds are bcm_reportentity ids; otherwise they are matched
        // against report.id of the list entity. When several rows share a template, the last one
        // wins in reportIdMap.
        QFilter filter = new QFilter(flag ? "id" : "report.id", "in", successIds);
        DynamicObjectCollection collection = QueryServiceHelper.query(flag ? "bcm_reportentity" : "bcm_reportlistentity", flag ? "template.id,id" : "template.id, report.id", new QFilter[] {filter});
        for (DynamicObject col : collection) {
            reportIdMap.put(col.getString("template.id"), flag ? col.getString("id") : col.getString("report.id"));
        }
        List selectIds = new ArrayList<>();
        if (logMessageMap != null) {
            Iterator<Map.Entry<String, ArrayList<Object>>> it = logMessageMap.entrySet().iterator();
            while (it.hasNext()) {
                selectIds.add(it.next().getKey());
            }
            for (Object selectId : selectIds) {
                Object org = logMessageMap.get(selectId.toString()).get(0);
                Object number = logMessageMap.get(selectId.toString()).get(2);
                Object name = logMessageMap.get(selectId.toString()).get(3);
                // Uses the report id stored in the entry if there is one, otherwise the id looked
                // up by this key. The lookup only hits when the keys are template ids, matching
                // reportIdMap.
                Object reportId = logMessageMap.get(selectId.toString()).get(1) == null ? reportIdMap.get(selectId.toString()) : logMessageMap.get(selectId.toString()).get(1);
                // An entry of five elements marks a cycle table, and no log line is written for it
                // here.
                boolean isCt = logMessageMap.get(selectId.toString()).size() == 5;
                if (!isCt) {
                    if ("baritemap_cancel".equals(itemkey)) {
                        if (successIds.size() == 0 || reportId == null || !successIds.toString().contains(reportId.toString())) {
                            writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,取消编制完成失败", "ReportListPlugin_54", "fi-bcm-formplugin", new Object[0]), org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,取消编制完成成功", "ReportListPlugin_53", "fi-bcm-formplugin", new Object[0]), org, number, name));
                        }
                    }
                    if ("baritemap_ok".equals(itemkey)) {
                        if (successIds.size() == 0 || reportId == null || !successIds.toString().contains(reportId.toString())) {
                            writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,编制完成失败", "ReportListPlugin_56", "fi-bcm-formplugin", new Object[0]), org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,编制完成成功", "ReportListPlugin_55", "fi-bcm-formplugin", new Object[0]), org, number, name));
                        }
                    }
                    if ("baritemap_submit".equals(itemkey)) {
                        if (successIds.size() == 0 || reportId == null || !successIds.toString().contains(reportId.toString())) {
                            writeLog(ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,上报失败", "ReportListPlugin_42", "fi-bcm-formplugin", new Object[0]), org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,上报成功", "ReportListPlugin_41", "fi-bcm-formplugin", new Object[0]), org, number, name));
                        }
                    }
                    if ("baritemap_return".equals(itemkey)) {
                        if (successIds.size() == 0 || reportId == null || !successIds.toString().contains(reportId.toString())) {
                            writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,打回失败", "ReportListPlugin_46", "fi-bcm-formplugin", new Object[0]), org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,打回成功", "ReportListPlugin_45", "fi-bcm-formplugin", new Object[0]), org, number, name));
                        }
                    }
                }
            }
        }
        // The log data is cleared only outside the cycle table view. In that view it is kept after
        // this call.
        if (!flag) {
            logMessageMap = null;
        }
    }

    /**
     * Status must match truestatus exactly; truestatus must not be null. A match adds the report
     * to successIds, and a mismatch adds an error with the template number prefixed.
     */
    private void verifyStatus(OperationResult operationResult, List<Object> successIds, Long reportid, String reportstatus, String truestatus, String templatenumber, String message) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        if (!truestatus.equals(reportstatus)) {
            operateErrorInfo.setMessage(templatenumber + " : " + message);
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
        } else {
            successIds.add(reportid);
        }
    }

    /**
     * The check report page id is derived from the main page id, so each main page reuses a single
     * check report tab instead of opening another.
     */
    private void actionResult() {
        // 打开或刷新校验报告页面
        IFormView mainPageView = getView().getMainView();
        if (mainPageView != null) {
            String pageId = "checkReport" + mainPageView.getPageId();
            IFormView childView = mainPageView.getView(pageId);
            // Pushes the current dimension values into the existing page before refreshing and
            // activating it.
            if (childView != null) { // 子页面已存在，刷新并激活
                updateChkReportF7(childView);
                childView.updateView();
                childView.activate();
                getView().sendFormAction(childView);
            } else {// 若子页面不存在，则打开
                openNewTabView(pageId);
            }
        } else { // 当前报表列表作为主页面打开
            // Without a main view the list page's own id is used as the key.
            openNewTabView("checkReport" + getView().getPageId());
        }
    }

    private void openNewTabView(String pageId) {
        Object model = getModel().getValue("model");
        Object cslscheme = getModel().getValue("cslscheme");
        Object scenario = getModel().getValue("scenario");
        Object year = getModel().getValue("year");
        Object period = getModel().getValue("period");
        Object currency = getModel().getValue("currency");
        Map<String, Object> values = new HashMap<>();
        values.put("page", "reportlist");
        values.put("model", model == null ? null : ((DynamicObject) model).getString("id"));
        values.put("KEY_MODEL_ID", model == null ? null : ((DynamicObject) model).getString("id"));
        // An empty scheme is passed as 0 while the other empty dimensions are passed as null.
        values.put("cslscheme", cslscheme == null ? 0L : ((DynamicObject) cslscheme).getString("id"));
        values.put("scenario", scenario == null ? null : ((DynamicObject) scenario).getString("id"));
        values.put("year", year == null ? null : ((DynamicObject) year).getString("id"));
        values.put("period", period == null ? null : ((DynamicObject) period).getString("id"));
        values.put("currency", currency == null ? null : ((DynamicObject) currency).getString("id"));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(values);
        showParameter.setPageId(pageId);
        // The tab is attached to the parent view when there is one, otherwise to this list page.
        if (getView().getParentView() != null) {
            showParameter.setParentPageId(getView().getParentView().getPageId());
        } else {
            showParameter.setParentPageId(getView().getPageId());
        }
        showParameter.setFormId("bcm_chkspeechlist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    private void updateChkReportF7(IFormView childView) {
        Object model = getModel().getValue("model");
        Object cslscheme = getModel().getValue("cslscheme");
        Object scenario = getModel().getValue("scenario");
        Object year = getModel().getValue("year");
        Object period = getModel().getValue("period");
        getModel().getValue("currency");

        childView.getModel().setValue("model", model == null ? null : ((DynamicObject) model).getString("id"));
        // Same defaults as openNewTabView: an empty scheme becomes 0.
        childView.getModel().setValue("cslscheme", cslscheme == null ? 0L : ((DynamicObject) cslscheme).getString("id"));
        childView.getModel().setValue("scenario", scenario == null ? null : ((DynamicObject) scenario).getString("id"));
        childView.getModel().setValue("year", year == null ? null : ((DynamicObject) year).getString("id"));
        childView.getModel().setValue("period", period == null ? null : ((DynamicObject) period).getString("id"));
    }

    /**
     * 校验检查
     *
     * @return 各报表的校验结果；未选择维度成员时为null
     */
    private Map<Pair<Object, Object>, CheckResultenum> checkUpChk(boolean clickCheck, boolean fromCompiling) {
        List<String> otherDim = Lists.newArrayList("model", "scenario", "year", "period", "currency");
        Map<String, String> map = getCurrentFilterParam(otherDim, "number");
        // Returns null when the dimension filter cannot be built. Callers must check for null
        // before using the result.
        if (map == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。", "ReportListPlugin_57", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        //获取界面上的方案
        long cslschemeId = ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
        return ReportServiceHelper.checkUpChkForCt(map, null, clickCheck, fromCompiling, getModelId(), getModelNumber(), isCsl(), isCWPReport(), isFromReportQuery(), isCycleTablesView(), isShowCTStatus(), getSelectedPks(), cslschemeId);
    }

    /**
     * 编制非财务表
     *
     * @param template    template
     * @param menuPageID  menuPageID
     * @param parentView  parentView
     */
    private void openNoFinanaialPage(DynamicObject template, String menuPageID, IFormView parentView) {
        BaseShowParameter base = new BaseShowParameter();
        base.setPageId(menuPageID);
        base.setFormId("bcm_nofinancialentity");
        base.setParentPageId(parentView.getPageId());
        Long NoFinanaialPK = getNoFinanaialPK(template);
        // A result of 0 opens the form without a pk, edit status or report id.
        if (NoFinanaialPK != 0L) {
            base.setPkId(NoFinanaialPK);
            base.setStatus(OperationStatus.EDIT);
            base.setCustomParam("reportid", template.getLong("report.id"));
        }
        base.setParentFormId(parentView.getEntityId());
        base.setCustomParam("listid", template.getLong("id"));
        base.setCustomParam("template_id", template.getLong("template.id"));
        base.setCustomParam("listPageID", getView().getPageId());
        base.setCustomParam("dimensionPk", getDimensionPK(template));
        base.setCaption(String.format(ResManager.loadKDString("编制非财务信息-%s", "ReportListPlugin_58", "fi-bcm-formplugin", new Object[0]), template.getString("template.name")));
        base.getOpenStyle().setShowType(ShowType.NewTabPage);
        base.getOpenStyle().setTargetKey("_submaintab_");
        parentView.showForm(base);
        // Sends the parent view's pending actions to the client so the new tab appears.
        getView().sendFormAction(parentView);
    }

    /**
     * 多标签打开系统报表 openMultTabReportProcessPage
     *
     * @param templates 选中的报表记录
     */
    private void openMultTabReportProcessPage(DynamicObject[] templates) {
        // A null array does nothing.
        if (templates == null) {
            return;
        }
        List<DynamicObject> notFinList = new ArrayList<>();
        List<DynamicObject> finList = new ArrayList<>();
        for (DynamicObject template : templates) {
            boolean isfintemplate = template.getBoolean("template.isfintemplate");
            boolean isoldtemplate = template.getBoolean("template.isoldtemplate");
            // A single old template stops the whole batch. The check runs before any template is
            // opened, so nothing opens.
            if (isoldtemplate) {
                SaveTemplateUtil.showOldTemplateTips(getModelId(), getView());
                return;
            }
            if (isfintemplate) {
                finList.add(template);
            } else {
                notFinList.add(template);
            }
        }
        //非财务初始化
        handleOpenNotFinTemplate(notFinList);
        //财务初始化
        TreeMultimap<Long, DynamicObject> sortMap = sortTemplates(finList);
        if (sortMap != null) {
            sortMap.keySet().forEach(e -> handleOpenFinTemplate(sortMap.get(e)));
        }
    }
}
