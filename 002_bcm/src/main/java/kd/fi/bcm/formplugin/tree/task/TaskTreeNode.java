package kd.fi.bcm.formplugin.tree.task;

import java.io.Serializable;

import kd.bos.entity.tree.TreeNode;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.util.MyTaskTreeUtil;

/**
 * A node of the report task tree: the root, a label, an organisation shown as a group, a task
 * parameter or a report; a report node carries the reports it opens (by organisation) and the
 * settings of its task catalog.
 */
public class TaskTreeNode extends AbstractTreeNode<ReportPostmanByEntity> {
    private static final long serialVersionUID = 1L;
    private TaskTypeEnum nodetype;
    private Catalog catalog;
    private boolean complete;

    public TaskTreeNode(String id, String name, TaskTypeEnum nodetype) {
        super(id, name);
        this.nodetype = nodetype;
    }

    public TaskTypeEnum getNodetype() {
        return nodetype;
    }

    public void setNodetype(TaskTypeEnum nodetype) {
        this.nodetype = nodetype;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    /** Whether all reports of a REPORT node are complete. */
    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /** This node and those below it as nodes of a tree view; a REPORT node is coloured by its status. */
    public TreeNode toTreeNode() {
        TreeNode node = new TreeNode(getParent() == null ? null : getParent().getId(), getId(), getName());
        node.setData(nodetype == null ? null : nodetype.getValue());
        node.setIsOpened(isOpened());
        if (nodetype == TaskTypeEnum.REPORT) {
            node.setColor(complete ? MyTaskTreeUtil.DONE_COLOR : MyTaskTreeUtil.UNDONE_COLOR);
        }
        for (ITreeNode<ReportPostmanByEntity> child : getChildren()) {
            if (child instanceof TaskTreeNode) {
                node.addChild(((TaskTreeNode) child).toTreeNode());
            }
        }
        return node;
    }

    /** The settings of the task catalog (bcm_taskcatalog) a node belongs to. */
    public static class Catalog implements Serializable {
        private static final long serialVersionUID = 1L;
        private final long id;
        private final boolean isshowexplain;

        public Catalog(long id, boolean isshowexplain) {
            this.id = id;
            this.isshowexplain = isshowexplain;
        }

        public long getId() {
            return id;
        }

        /** Whether the catalog's reports show the explanation tab beside the report. */
        public boolean isIsshowexplain() {
            return isshowexplain;
        }
    }
}
