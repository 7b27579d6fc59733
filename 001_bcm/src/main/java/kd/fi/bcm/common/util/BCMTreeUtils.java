package kd.fi.bcm.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Builds tree nodes from rows of id, parentid, number and name. */
public class BCMTreeUtils {
    /** Setting (in bcm_configsetting) of the most nodes a member tree shows at once. */
    public static final String TREE_MAX_COUNT = "treemaxcount";

    /** Adds under the parent, recursively, the rows whose parentid is parentId. */
    public static void setEntryNode(TreeNode parent, List<Map<String, String>> rows, String parentId) {
        for (Map<String, String> row : rows) {
            if (parentId != null && parentId.equals(row.get("parentid")) && !parentId.equals(row.get("id"))) {
                TreeNode node = new TreeNode(parentId, row.get("id"), row.get("name"));
                node.setData(row);
                parent.addChild(node);
                setEntryNode(node, rows, row.get("id"));
            }
        }
    }

    /** Like setEntryNode, for report modules: a node shows "number name". */
    public static void setEntryNodeDm(TreeNode parent, List<Map<String, String>> rows, String parentId) {
        for (Map<String, String> row : rows) {
            if (parentId != null && parentId.equals(row.get("parentid")) && !parentId.equals(row.get("id"))) {
                String number = row.get("number");
                String text = number == null || number.isEmpty() ? row.get("name") : number + " " + row.get("name");
                TreeNode node = new TreeNode(parentId, row.get("id"), text);
                node.setData(row);
                parent.addChild(node);
                setEntryNodeDm(node, rows, row.get("id"));
            }
        }
    }

    /** Opens the node and all nodes below it. */
    public static void spreadAllNode(TreeNode node) {
        node.setIsOpened(true);
        if (node.getChildren() != null) {
            node.getChildren().forEach(BCMTreeUtils::spreadAllNode);
        }
    }

    /** The model's cap on the nodes a tree shows; 0 (no cap) when not set. */
    public static int getMaxCount(long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne("bcm_configsetting", "config",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", TREE_MAX_COUNT)});
        String value = row == null ? null : row.getString("config");
        return value == null || !value.trim().matches("-?\\d+") ? 0 : Integer.parseInt(value.trim());
    }
}
