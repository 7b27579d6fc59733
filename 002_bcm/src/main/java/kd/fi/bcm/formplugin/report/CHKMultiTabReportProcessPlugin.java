package kd.fi.bcm.formplugin.report;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.tree.task.TaskTreeBulider;
import kd.fi.bcm.formplugin.tree.task.TaskTreeNode;

/** The report processing page with tabs of reports and the check, annotation and attachment panels beside them. */
public class CHKMultiTabReportProcessPlugin extends AbstractMultiReportPlugin implements TreeNodeClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((TreeView) getControl("tasktree")).addTreeNodeClickListener(this);
    }

    /**
     * Builds the report tabs from the serialized postman the opener hands in ("reportpostman"); a page opened
     * without one (the task page bcm_executetask from the task card) shows the user's task tree instead.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (isMockCreateNewData()) {
            return;
        }
        String postmanSerial = (String) getFormCustomParam("reportpostman");
        if (StringUtils.isEmpty(postmanSerial)) {
            refreshTaskTree();
            return;
        }
        AbstractReportPostman postman = (AbstractReportPostman) ObjectSerialUtil.deSerializedBytes(postmanSerial);
        initReportTabEnv(postman);
    }

    /** The user's report tasks (on "status_all" the complete ones too) in tasktree, kept in the page cache with their counts. */
    @Override
    protected void refreshTaskTree() {
        boolean all = "status_all".equals(((Tab) getControl("statustab")).getCurrentTab());
        TaskTreeNode root = new TaskTreeBulider().initTree(RequestContext.get().getUserId(), all, true, true, false, false, ModelUtil.queryApp(getView()));
        ((TreeView) getControl("tasktree")).addNode(root.toTreeNode());
        TreeModel<TaskTreeNode> model = new TreeModel<>(root);
        model.cache2page(getPageCache());
        List<TaskTreeNode> tasks = model.seekAllChildrenIf(root.getId(), n -> n.getNodetype() == TaskTypeEnum.REPORT);
        getPageCache().put("tasknumber", String.valueOf(tasks.size()));
        getPageCache().put("reportnumber", String.valueOf(tasks.stream().mapToInt(n -> n.getData().getPairs().size()).sum()));
    }

    /** A focused report task opens its organisation's reports as the report tabs. */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        TaskTreeNode node = TreeModel.<TaskTreeNode>toTreeModel(getPageCache()).searchByNodeId(String.valueOf(e.getNodeId()));
        if (node != null && node.getNodetype() == TaskTypeEnum.REPORT) {
            getPageCache().put("tasktype", node.getNodetype().getValue());
            initReportTabEnv(node.getData());
        }
    }

    /** The base currency of the organisation in that year and period. */
    protected DynamicObject getCurrencyDynaByOrgId(Long orgId, long yearId, long periodId) {
        return getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
    }

    /** Brings the attachment panel of the report to the front. */
    protected void showAttachmentPanel() {
        Tab tab = getControl("annotatetab");
        if (tab != null) {
            tab.activeTab("attachment");
            tab.selectTab("attachment");
        }
        getView().setVisible(true, "attachmentpanelap");
    }
}
