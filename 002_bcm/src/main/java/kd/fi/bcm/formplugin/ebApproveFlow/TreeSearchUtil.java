package kd.fi.bcm.formplugin.ebApproveFlow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/** Searches in trees of nodes. */
public class TreeSearchUtil {

    /** The node and all nodes below it, depth first in the order of the children. */
    public static List<TreeNode> getNodeList(TreeNode root) {
        List<TreeNode> nodes = new ArrayList<>(16);
        collect(root, nodes);
        return nodes;
    }

    private static void collect(TreeNode node, List<TreeNode> nodes) {
        if (node == null) {
            return;
        }
        nodes.add(node);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collect(child, nodes);
            }
        }
    }
}
