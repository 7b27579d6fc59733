// Stand-in for the platform's TreeView: the nodes it shows (by id, children under their parent id), its TreeState and listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    /** Every node shown, by id, in the order added; a node's children are the nodes whose parent id is its id. */
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Map<String, String> parents = new LinkedHashMap<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = listeners();
    private final List<TreeNodeQueryListener> queryListeners = listeners();
    private final List<TreeNodeCheckListener> checkListeners = listeners();

    public TreeView() {
        putClientState("state", treeState);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addNode(TreeNode node) {
        register(node);
    }

    public void addNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            register(node);
        }
    }

    public void updateNode(TreeNode node) {
        removeChildren(node.getId());
        register(node, parentOf(node));
    }

    public void updateNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            updateNode(node);
        }
    }

    /** Removes the node with its children (and from the focus and the checked nodes). */
    public void deleteNode(String nodeId) {
        for (TreeNode child : childrenOf(nodeId)) {
            deleteNode(child.getId());
        }
        nodes.remove(nodeId);
        parents.remove(nodeId);
        treeState.checked().remove(nodeId);
        if (nodeId != null && nodeId.equals(treeState.getFocusNodeId())) {
            treeState.setFocusNode(null);
        }
    }

    public void deleteNodes(List<String> nodeIds) {
        for (String id : nodeIds) {
            deleteNode(id);
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        parents.clear();
        treeState.clear();
    }

    public void focusNode(TreeNode node) {
        TreeNode shown = nodes.get(node.getId());
        treeState.setFocusNode(nodeMap(shown == null ? node : shown));
    }

    public void expand(String nodeId) {
        if (!treeState.getExpandedNodeIds().contains(nodeId)) {
            treeState.getExpandedNodeIds().add(nodeId);
        }
    }

    public void setRootVisible(boolean visible) {
        putClientState("rootVisible", visible);
    }

    public void setMulti(boolean multi) {
        putClientState("multi", multi);
    }

    /** Checks the node and its children, as the client does. */
    public void checkNode(TreeNode node) {
        TreeNode shown = nodes.get(node.getId());
        treeState.checked().put(node.getId(), nodeMap(shown == null ? node : shown));
        for (TreeNode child : childrenOf(node.getId())) {
            checkNode(child);
        }
    }

    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            checkNode(node);
        }
    }

    /** Unchecks the node and its children, as the client does. */
    public void uncheckNode(String nodeId) {
        treeState.checked().remove(nodeId);
        for (TreeNode child : childrenOf(nodeId)) {
            uncheckNode(child.getId());
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        for (String id : nodeIds) {
            uncheckNode(id);
        }
    }

    public void unCheckNodeWithoutChild(String nodeId) {
        treeState.checked().remove(nodeId);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    /** The server-side query the code asks for: the query listeners may add the node's children. */
    public void queryTreeNodeChildren(String parentNodeId, String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(evt);
        }
    }

    /** The server-side node click the code asks for: tells the click listeners. */
    public void treeNodeClick(String parentNodeId, String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(evt);
        }
    }

    /** The user clicks a node (for the host): it gets the focus, then the click listeners hear of it. */
    public void fireTreeNodeClick(Object parentNodeId, Object nodeId) {
        String id = String.valueOf(nodeId);
        String parentId = parentNodeId != null ? String.valueOf(parentNodeId)
                : parents.get(id);
        focusNode(nodes.containsKey(id) ? nodes.get(id) : new TreeNode(parentId, id, ""));
        treeNodeClick(parentId, id);
    }

    /** The user expands a node (for the host): the query listeners may add its children. */
    public void fireTreeNodeExpand(Object parentNodeId, Object nodeId) {
        expand(String.valueOf(nodeId));
        queryTreeNodeChildren(parentNodeId == null ? null : String.valueOf(parentNodeId), String.valueOf(nodeId));
    }

    /** The user checks or unchecks a node (for the host); a listener may cancel a check. */
    public void fireTreeNodeCheck(Object parentNodeId, Object nodeId, boolean checked) {
        String id = String.valueOf(nodeId);
        if (checked) {
            checkNode(nodes.containsKey(id) ? nodes.get(id)
                    : new TreeNode(parentNodeId == null ? null : String.valueOf(parentNodeId), id, ""));
        } else {
            uncheckNode(id);
        }
        TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, parentNodeId, nodeId, checked);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(evt);
        }
        if (evt.isCancel() && checked) {
            uncheckNode(id);
        }
    }

    /** The nodes shown under the given parent id (null: the top nodes), for printing. */
    public List<TreeNode> getShownChildren(String parentId) {
        List<TreeNode> result = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            String parent = parents.get(node.getId());
            boolean top = parent == null || !nodes.containsKey(parent);
            if (parentId == null ? top : parentId.equals(parent)) {
                result.add(node);
            }
        }
        return result;
    }

    /** The control with its nodes, one a line, indented under their parents (* focused, x checked); a node with no id has no children. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        appendNodes(sb, null, "    ");
        return sb.toString();
    }

    private void appendNodes(StringBuilder sb, String parentId, String indent) {
        for (TreeNode node : getShownChildren(parentId)) {
            sb.append('\n').append(indent).append(Objects.equals(node.getId(), treeState.getFocusNodeId()) ? "* " : "- ")
                    .append(treeState.checked().containsKey(node.getId()) ? "[x] " : "")
                    .append(node.getId()).append(' ').append(node.getText());
            if (node.getId() != null) {
                appendNodes(sb, node.getId(), indent + "  ");
            }
        }
    }

    private List<TreeNode> childrenOf(String nodeId) {
        return nodeId == null ? new ArrayList<>() : getShownChildren(nodeId);
    }

    private void register(TreeNode node) {
        register(node, node.getParentid());
    }

    private void register(TreeNode node, String parentId) {
        nodes.put(node.getId(), node);
        parents.put(node.getId(), parentId);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                register(child, node.getId());
            }
        }
    }

    private String parentOf(TreeNode node) {
        return parents.containsKey(node.getId()) ? parents.get(node.getId()) : node.getParentid();
    }

    private void removeChildren(String nodeId) {
        for (TreeNode child : childrenOf(nodeId)) {
            removeChildren(child.getId());
            nodes.remove(child.getId());
            parents.remove(child.getId());
        }
    }

    /** A node as the client reports it; a top node's parent id is "". */
    private Map<String, Object> nodeMap(TreeNode node) {
        String parentId = parentOf(node);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", node.getId());
        map.put("parentid", parentId == null ? "" : parentId);
        map.put("text", node.getText());
        return map;
    }

    /** The focused, selected, checked and expanded nodes. */
    public static class TreeState {
        private Map<String, Object> focusNode;
        private final Map<String, Map<String, Object>> selectedNodes = new LinkedHashMap<>();
        private final Map<String, Map<String, Object>> checkedNodes = new LinkedHashMap<>();
        private final List<String> expandedNodeIds = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        void setFocusNode(Map<String, Object> node) {
            focusNode = node;
            selectedNodes.clear();
            if (node != null) {
                selectedNodes.put((String) node.get("id"), node);
            }
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(selectedNodes.keySet());
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return new ArrayList<>(selectedNodes.values());
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodes.keySet());
        }

        public List<Map<String, Object>> getCheckedNodes() {
            return new ArrayList<>(checkedNodes.values());
        }

        Map<String, Map<String, Object>> checked() {
            return checkedNodes;
        }

        public List<String> getExpandedNodeIds() {
            return expandedNodeIds;
        }

        void clear() {
            focusNode = null;
            selectedNodes.clear();
            checkedNodes.clear();
            expandedNodeIds.clear();
        }

        @Override
        public String toString() {
            return "focus=" + getFocusNodeId() + " checked=" + checkedNodes.keySet() + " expanded=" + expandedNodeIds;
        }
    }
}
