package kd.fi.bcm.formplugin.util;

import kd.bos.entity.tree.TreeNode;
import kd.fi.bcm.common.enums.TaskTypeEnum;

/** Status of the nodes of a user's task tree as shown: each report task (REPORT node) is done or not. */
public class MyTaskTreeUtil {

    /** Colour of a done node. */
    public static final String DONE_COLOR = "#999999";
    /** Colour of a node with a task not done. */
    public static final String UNDONE_COLOR = "#212121";

    private MyTaskTreeUtil() {
    }

    /** Gives every node above report tasks its status: done when all the report tasks below it are. */
    public static void setTreeNodeStatus(TreeNode node) {
        if (isTask(node) || node.getChildren() == null) {
            return;
        }
        for (TreeNode child : node.getChildren()) {
            setTreeNodeStatus(child);
        }
        Counter count = new Counter();
        countNumber(node, count);
        if (count.getTaskDone() + count.getTaskUndone() > 0) {
            node.setColor(count.getTaskUndone() == 0 ? DONE_COLOR : UNDONE_COLOR);
        }
    }

    /** Counts the report tasks of the tree into the counter as done or not done. */
    public static void countNumber(TreeNode node, Counter count) {
        if (isTask(node)) {
            if (DONE_COLOR.equals(node.getColor())) {
                count.setTaskDone(count.getTaskDone() + 1);
            } else {
                count.setTaskUndone(count.getTaskUndone() + 1);
            }
            return;
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                countNumber(child, count);
            }
        }
    }

    private static boolean isTask(TreeNode node) {
        return TaskTypeEnum.REPORT.getValue().equals(node.getData());
    }
}
