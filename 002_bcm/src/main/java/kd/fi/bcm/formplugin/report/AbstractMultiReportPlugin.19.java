package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.tree.task.TaskTreeNode;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    private ReportCacheService cacheService;

    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);
  
    private boolean checkSelectTabIsSave() {
        String tasktype = getPageCache().get("tasktype");
        DynamicObject record = null;
        record = getReportRecord(tasktype);
        // A missing record and unsaved edits get the same message, and both block the action.
        if (record == null){ 
            getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。", "AbstractMultiReportPlugin_100", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (isModified()) {
            getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。", "AbstractMultiReportPlugin_100", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /** 
    *  取消任务完成
    */
    private void actionTaskUnCompleted(boolean isOnlyOne) {
        List<Long> reportIds = new ArrayList<>();
        List<String> notSaveTabName = new ArrayList<>();
        if (isOnlyOne) {
            differOneSaveOrUnSave(reportIds, notSaveTabName, null);
        } else {
            differSaveOrUnSave(reportIds, notSaveTabName, null);
        }
        String showmsg = ResManager.loadKDString(" :只可取消编制完成状态的报表。", "AbstractMultiReportPlugin_101", "fi-bcm-formplugin", new Object[0]);
        // 执行取消完成状态的操作
        if (!reportIds.isEmpty()) {
            // Status changes for all ids commit or roll back together. Any Throwable is rethrown
            // as KDBizException carrying only its message, so the tree refresh and logging below
            // run only after a commit.
            try (TXHandle tx = TX.required()) {
                try {
                    MyTaskStatusHelper.completeOrUndo4Report("itemunmark", reportIds.toArray(new Long[reportIds.size()]), true);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
            // 局部刷新视图
            deleteAndNotRefreshTree();
            updatetaskButton("btn_alltaskuncompleted");
            initBtnState();
            for (Long l : reportIds) {
                // One success log is written per report id.
                super.writeSuccessLogWithEntityNumber("bcm_taskstatus", ResManager.loadKDString("取消任务完成", "AbstractMultiReportPlugin_102", "fi-bcm-formplugin", new Object[0]),
                        String.valueOf(l));
            }
        }
        notSaveTabName.clear();
        ShowOperationMsgUtil.showOperationMsg(reportIds, notSaveTabName, showmsg, this.getView());

    }

    private void differOneSaveOrUnSave(List<Long> reportIds, List<String> notSaveTabName, ReportStatusEnum reportstatusenum) {
        String tasktype = getPageCache().get("tasktype");
        DynamicObject record = getReportRecord(tasktype);
        if (record == null){ 
            notSaveTabName.add(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabName());
        } else {
            // With no required status, any saved record of the current tab counts.
            if (reportstatusenum == null){ 
                reportIds.add(record.getLong("id"));
                return;
            }
            String status = record.getString("reportstatus");
            // record's reportstatus must be non-null here, or equals throws.
            if (status.equals(reportstatusenum.status())){  
                reportIds.add(record.getLong("id"));
            }  else {
                notSaveTabName.add(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabName());
            }
        }
    }

/** 
 *  标记任务完成
*/
    private void actionAllTaskCompleted(boolean isOnlyOne) {
        List<Long> reportIds = new ArrayList<>();
        List<String> notSaveTabName = new ArrayList<>();
        if (isOnlyOne) {
            differOneSaveOrUnSave(reportIds, notSaveTabName, null);
        } else {
            differSaveOrUnSave(reportIds, notSaveTabName, null);
        }
        // When some tabs are unsaved, the ids and names are parked in the page cache under these
        // keys. The "confirm_alltaskcompleted" callback can then finish the job once the user
        // agrees.
        if (!notSaveTabName.isEmpty()) {
            getPageCache().put("saveReportIdsTaskCompleted", SerializationUtils.toJsonString(reportIds));
            getPageCache().put("unsaveReportNamesTaskCompleted", SerializationUtils.toJsonString(notSaveTabName));
            getView().showConfirm(ResManager.loadKDString("部分报表未编制，是否确认标记任务完成？\n", "AbstractMultiReportPlugin_103", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_alltaskcompleted"));
        } else {
            // 将报表状态更新为完成
            OperationResult operationResult = new OperationResult();
            // Report statuses are moved to COMPLETE first. The task is marked complete only if
            // that produced no errors or validation messages.
            allCompleteUpdateStatus(operationResult,
                    new ReportStatusEnum[] {ReportStatusEnum.COMMIT, ReportStatusEnum.WEAVING, ReportStatusEnum.BACK, ReportStatusEnum.COMPLETE}, ReportStatusEnum.COMPLETE);
            if (operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                // 执行完成状态
                try (TXHandle tx = TX.required()) {
                    try {
                        MyTaskStatusHelper.completeOrUndo4Report("itemmark", reportIds.toArray(new Long[reportIds.size()]), false);
                    } catch (Throwable e) {
                        tx.markRollback();
                        throw new KDBizException(e.getMessage());
                    }
                }
                deleteAndNotRefreshTree();
                updatetaskButton("btn_alltaskcompleted");
                initBtnState();
                for (Long l : reportIds) {
                    super.writeSuccessLogWithEntityNumber("bcm_taskstatus", ResManager.loadKDString("任务完成", "AbstractMultiReportPlugin_104", "fi-bcm-formplugin", new Object[0]),
                            String.valueOf(l));
                }
            }
        }
    }

    /**
     * 局部报表任务树的刷新
     */
    private void deleteAndNotRefreshTree() {
        Tab statustab = this.getControl("statustab");
        String key = statustab.getCurrentTab();
        // On the "status_all" tab a completed or reopened report still belongs in the tree, so
        // nothing is pruned there.
        if ("status_all".equals(key)) {
            return;
        }
        TreeView tree = this.getControl("tasktree");
        String focusnodeid = tree.getTreeState().getFocusNodeId();
        TreeModel<TaskTreeNode> treenode = TreeModel.toTreeModel(getPageCache());
        TaskTreeNode focusnode = treenode.searchByNodeId(focusnodeid);
        // 焦点在组织或标签节点时，取其下的报表节点
        if (TaskTypeEnum.ORG_DISPLAY == focusnode.getNodetype() || TaskTypeEnum.LABEL == focusnode.getNodetype()) {
            focusnode = treenode.seekChildIf(focusnode.getId(), t -> TaskTypeEnum.REPORT == t.getNodetype());
        }
        List<String> deleteNodeid = new ArrayList<>();
        TaskTreeNode nextfocusnode = deleteTree(tree, focusnode.getId(), treenode, deleteNodeid);
        Iterator<ReportTabInfo> iter = getReportTabInfoManager().iterator();
        // Counted before anything is removed; updatetips subtracts this many reports from the
        // cached total.
        int reportsize = 0;
        while (iter.hasNext()) {
            reportsize++;
            iter.next();
        }
        // Nodes are removed from the view first, then the next node is focused. The model is
        // pruned afterwards, because nextfocusnode's parent is still read from it.
        tree.deleteNodes(deleteNodeid);
        if (nextfocusnode == null) {
            buildBlankPanel(null);
        } else {
            TreeNode nextFocusNode = new TreeNode(nextfocusnode.getParent().getId(), nextfocusnode.getId(), nextfocusnode.getName());
            expandTree(tree, nextfocusnode);
            tree.focusNode(nextFocusNode);
            tree.treeNodeClick(nextFocusNode.getParentid(), nextFocusNode.getId());
        }
        for (String s : deleteNodeid) {
            TaskTreeNode del = treenode.searchByNodeId(s);
            del.getParent().removeChild(del);
        }
        // Writes the pruned model back so later requests see the same tree as the view.
        treenode.cache2page(getPageCache());
        updatetips(reportsize);
    }

    private void expandTree(TreeView tree, TaskTreeNode nextfocusnode) {
        List<String> expandids = new ArrayList<String>();
        // Collects ancestors up to, but not including, the node with id "0". They are expanded
        // from the top down, so each parent is open before its child.
        while (nextfocusnode.getParent() != null && !nextfocusnode.getParent().getId().equals("0")) {
            expandids.add(nextfocusnode.getParent().getId());
            nextfocusnode = (TaskTreeNode) nextfocusnode.getParent();
        }
        for (int i = expandids.size() - 1; i >= 0; i--) {
            tree.expand(expandids.get(i));
        }
    }

    private void updatetaskButton(String key) {
        Tab statustab = this.getControl("statustab");
        String tab = statustab.getCurrentTab();
        // The buttons are toggled only on the "status_all" tab. On other tabs the handled node has
        // just been removed from the tree.
        if ("status_all".equals(tab)) {
            if ("btn_alltaskcompleted".equals(key)) {
                getView().setEnable(false, "btn_alltaskcompleted");
                getView().setEnable(true, "btn_alltaskuncompleted");
            } else if ("btn_alltaskuncompleted".equals(key)) {
                getView().setEnable(true, "btn_alltaskcompleted");
                getView().setEnable(false, "btn_alltaskuncompleted");
            }
        }
    }

    private void updatetips(int reportsize) {
        String tasknumber = getPageCache().get("tasknumber");
        String reportnumber = getPageCache().get("reportnumber");
        // Applies only when both counts are cached. One task and reportsize reports are taken off.
        // For example, tasknumber "5", reportnumber "12" and 3 open tabs give (4 … /9 …) and cache
        // "4" and "9".
        if (!StringUtils.isEmpty(tasknumber) && !StringUtils.isEmpty(reportnumber)) {
            int taskn = Integer.parseInt(tasknumber) - 1;
            int reportn = Integer.parseInt(reportnumber) - reportsize;
            StringBuilder sb = new StringBuilder();
            sb.append('(').append(taskn).append(ResManager.loadKDString("个任务/", "AbstractMultiReportPlugin_105", "fi-bcm-formplugin", new Object[0])).append(reportn)
                    .append(ResManager.loadKDString("张报表)", "AbstractMultiReportPlugin_106", "fi-bcm-formplugin", new Object[0]));
            getPageCache().put("tasknumber", String.valueOf(taskn));
            getPageCache().put("reportnumber", String.valueOf(reportn));
            Label label = this.getControl("label_tips");
            label.setText(sb.toString());
        }
    }

    /**
     * 收集要删除的节点并返回下一个焦点节点
     */
    private TaskTreeNode deleteTree(TreeView tree, String focusnodeid, TreeModel<TaskTreeNode> treenode, List<String> deleteNodeid) {
        TaskTreeNode nextFocusNode = null;
        TaskTreeNode focusnode = treenode.searchByNodeId(focusnodeid);
        TaskTreeNode parentnode = (TaskTreeNode) focusnode.getParent();
        List<ITreeNode<ReportPostmanByEntity>> child = parentnode.getChildren();
        if (child.size() > 1) {
            // A root parent with exactly num children (3 when the catalog shows explanations,
            // otherwise 2) loses its last report here, so the root is deleted with all its
            // children.
            int num = parentnode.getCatalog().isIsshowexplain() ? 3 : 2;
            // 父节点为根节点且子节点数等于num时，根节点也要一并删除
            if (TaskTypeEnum.ROOT != parentnode.getNodetype() || child.size() != num) {
                int j = child.size();
                for (int i = 0; i < j; i++) {
                    if (focusnodeid.equals(child.get(i).getId())) {
                        // 还有兄弟节点
                        if (i < j - 1) {
                            nextFocusNode = (TaskTreeNode) child.get(i + 1);
                            break;
                        } else {
                            // 要删除的为最后一个兄弟节点
                            nextFocusNode = (TaskTreeNode) child.get(i - 1);
                            break;
                        }
                    }
                }
            } else {
                // 删除此时根节点下的所有子节点并删除根节点
                for (ITreeNode<ReportPostmanByEntity> treechild : child) {
                    deleteNodeid.add(treechild.getId());
                }
                deleteNodeid.add(parentnode.getId());
                TaskTreeNode rootpar = (TaskTreeNode) parentnode.getParent();
                List<ITreeNode<ReportPostmanByEntity>> rootparchild = rootpar.getChildren();
                // When other roots share the same parent, focus moves to the first report node
                // under one of them. With no other root, nothing is left to focus.
                if (rootparchild.size() > 1) {
                    // 此时也有兄弟根节点，选择一个兄弟根节点下的报表节点作为返回选中节点
                    TaskTreeNode realroot = null;
                    for (ITreeNode<ReportPostmanByEntity> rootchild : rootparchild) {
                        if (!parentnode.getId().equals(rootchild.getId())) {
                            realroot = (TaskTreeNode) rootchild;
                        }
                    }

                    if (realroot != null) {
                        nextFocusNode = treenode.seekChildIf(realroot.getId(), t -> TaskTypeEnum.REPORT == t.getNodetype());
                    }
                } else {
                    // 无其他可选中的节点
                    nextFocusNode = null;
                }
            }
            deleteNodeid.add(focusnodeid);
        } else {
            deleteNodeid.add(focusnodeid);
            // The recursive call reads the model's children lists, so nodes must not be removed
            // from the model until the whole walk is done.
            nextFocusNode = deleteTree(tree, parentnode.getId(), treenode, deleteNodeid);
        }
        return nextFocusNode;
    }

    /**
     * 当批量操作时，区分已保存与未保存的报表
     */
    private void differSaveOrUnSave(List<Long> reportIds, List<String> notSaveTabName, ReportStatusEnum[] from) {
        // Keyed by tab name, so two tabs with the same name keep only the last filter. HashMap
        // order also means reportIds do not follow tab order.
        Map<String, QFilter> qfilters = new HashMap<>(8);
        Map<String, QFilter> filterMap = getCommondQFilter();
        getReportTabInfoManager().iterator().forEachRemaining(e -> {
            // "1 = 1" is a neutral start, so every condition below can be chained with and().
            QFilter filter = new QFilter("1", "=", 1);
            Iterator<Map.Entry<String, QFilter>> it = filterMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, QFilter> entry = it.next();
                // 使用通用简单过滤条件
                filter.and(entry.getValue());
            }
            filter.and("template", "=", e.getTemplateId());
            filter.and("model", "=", getModelId());
            // The listed statuses are OR-ed into one group. With from == null, any saved record
            // qualifies regardless of status.
            if (from != null) {
                QFilter qf = new QFilter("reportstatus", "=", from[0].status());
                if (from.length > 1) {
                    for (int i = 1; i < from.length; i++) {
                        qf.or("reportstatus", "=", from[i].status());
                    }
                }
                filter.and(qf);
            }
            qfilters.put(e.getTabName(), filter);
        });
        if (!qfilters.isEmpty()) {
            // 循环判断是否可执行
            for (Map.Entry<String, QFilter> entry : qfilters.entrySet()) {
                QFilter qf = entry.getValue();
                // A tab with no record matching all conditions is reported as unsaved, even if a
                // record exists in another status.
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter[] {qf});
                if (dy != null) {
                    reportIds.add(dy.getLong("id"));
                } else {
                    notSaveTabName.add(entry.getKey());
                }
            }
        }
    }

    /**
     * 区分已保存且校验通过、校验失败与未保存的报表
     */
    private void differSuccessOrFail(List<Long> reportIds, List<String> notSaveTabName, List<String> checkFailTabName, ReportStatusEnum[] from) {
        Map<String, QFilter> qfilters = new HashMap<>(8);
        Map<String, CheckResultenum> checkresult = new HashMap<>(16);
        Map<String, QFilter> filterMap = getCommondQFilter();
        Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number", new QFilter[] {qFilter});
        Map<Long, String> tempmap = new HashMap<>(16);
        for (DynamicObject dot : templates) {
            tempmap.put(dot.getLong("id"), dot.getString("number"));
        }
        getReportTabInfoManager().iterator().forEachRemaining(e -> {
            QFilter filter = new QFilter("1", "=", 1);
            Iterator<Map.Entry<String, QFilter>> it = filterMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, QFilter> entry = it.next();
                // For a tab that carries its own currency filter, the common currency condition is
                // replaced by that tab's currency value.
                if (e.containsFilterKey("bcm_currencymembertree") && entry.getKey().equals("bcm_currencymembertree")) {
                    filter.and(new QFilter(this.getPropertyName(entry.getKey()), "=", this.getFilterVal("bcm_currencymembertree", this.commonFilterMap())));
                    continue;
                }
                // 使用通用简单过滤条件
                filter.and(entry.getValue());
            }
            filter.and("template", "=", e.getTemplateId());
            filter.and("model", "=", getModelId());
            if (from != null) {
                QFilter qf = new QFilter("reportstatus", "=", from[0].status());
                if (from.length > 1) {
                    for (int i = 1; i < from.length; i++) {
                        qf.or("reportstatus", "=", from[i].status());
                    }
                }
                filter.and(qf);
            }
            qfilters.put(e.getTabName(), filter);

            // map must hold ENTITY, YEAR, PERIOD, SCENARIO and CURRENCY. A missing one throws here
            // for every tab.
            ICalContext ctx = new CalContext(this.getModelNumber(), map.get(DimTypesEnum.ENTITY).toString(), map.get(DimTypesEnum.YEAR).toString(),
                    map.get(DimTypesEnum.PERIOD).toString(), map.get(DimTypesEnum.SCENARIO).toString(), map.get(DimTypesEnum.CURRENCY).toString());
            ctx.setProperty("temp", tempmap.get(e.getTemplateId()));
            // Page and viewpoint members are passed as the check filter only for these two forms.
            // Viewpoint members overwrite page members that share a dimension number.
            if ("bcm_executetask".equals(getView().getFormShowParameter().getFormId())
                    || "bcm_cslreportprocess".equals(getView().getFormShowParameter().getFormId())) {
                Map<String, String> memmap = new HashMap<>(16);
                ReportTabModel reportTabModel = cacheService.getReportTabModel(e);
                reportTabModel.setPageCache(this.getPageCache());
                if (reportTabModel == null || reportTabModel.getSpreadModel() == null || reportTabModel.getSpreadModel().getFilter() == null) {
                    ctx.setProperty("reporttype", CHKReportType.NORMALREPORT.getSign());
                } else {
                    reportTabModel.getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(m -> memmap.put(m.getDimension().getNumber(), m.getNumber()));
                    reportTabModel.getSpreadModel().getFilter().getViewPointDomain().getAllMembers()
                            .forEach(m -> memmap.put(m.getDimension().getNumber(), m.getNumber()));
                    ctx.setProperty("filter", memmap);
                }
            }
            CheckResultenum result = ChkCheckServiceHelper.check(ctx);
            checkresult.put(e.getTabName(), result);
        });
        if (!qfilters.isEmpty()) {
            // 循环判断是否可执行
            for (Map.Entry<String, QFilter> entry : qfilters.entrySet()) {
                String tabname = entry.getKey();
                QFilter qf = entry.getValue();
                CheckResultenum result = checkresult.get(tabname);
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter[] {qf});
                if (dy != null) {
                    // Only FAIL blocks a saved report. Any other result, including an absent one,
                    // lets its id through.
                    if (CheckResultenum.FAIL != result) {
                        reportIds.add(dy.getLong("id"));
                    } else {
                        checkFailTabName.add(tabname);
                    }
                } else {
                    notSaveTabName.add(tabname);
                }
            }
        }
    }

    /**
     * 执行任务校验
     */
    protected boolean doTaskCheck(String key) {
        // The base check accepts every key.
        return true;
    }

    protected void cacheIsRptTabVisible(Boolean isVisible) {
        // Stored as "true" or "false". A null argument throws.
        this.getPageCache().put("ISVISIBLE_RPT_TAB", isVisible.toString());
    }

    /**
     * 显示确认框
     */
    protected void showConfirm(String msg, String callBackId) {
        // The plugin itself is passed as the listener target, so the answer comes back to this
        // plugin under callBackId.
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }
}
