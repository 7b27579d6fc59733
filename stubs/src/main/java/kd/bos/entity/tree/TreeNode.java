// Stand-in for the platform's TreeNode: a node of a tree control (id, parent id, text, children, data); see HOST.md "Data".
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;
    private boolean isOpened;
    private Object data;
    private String color;
    private String icon;
    private Boolean leaf;
    private String longNumber;
    private boolean expend;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean withChildren) {
        this(parentid, id, text);
        if (withChildren) {
            children = new ArrayList<>();
        }
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The children; null for a leaf that was never given a child list. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            addChild(n);
        }
    }

    /** Removes the node with that id from this subtree; returns the node it was removed from (null if absent). */
    public TreeNode deleteChildNode(String childId) {
        if (children == null) {
            return null;
        }
        for (TreeNode c : children) {
            if (c.getId() != null && c.getId().equals(childId)) {
                children.remove(c);
                return this;
            }
        }
        for (TreeNode c : children) {
            TreeNode parent = c.deleteChildNode(childId);
            if (parent != null) {
                return parent;
            }
        }
        return null;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /** A node marked leaf, or else one without children. */
    public boolean isLeaf() {
        return leaf != null ? leaf : children == null || children.isEmpty();
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    /** The nodes from this node's child down to the node with that id; empty when it is not below this node. */
    public List<TreeNode> getChildPathNodes(String nodeId) {
        List<TreeNode> path = new ArrayList<>();
        if (children != null) {
            for (TreeNode c : children) {
                if (nodeId != null && nodeId.equals(c.getId())) {
                    path.add(c);
                    return path;
                }
                List<TreeNode> below = c.getChildPathNodes(nodeId);
                if (!below.isEmpty()) {
                    path.add(c);
                    path.addAll(below);
                    return path;
                }
            }
        }
        return path;
    }

    /** The node with that id in this subtree, searched to the given depth below this node. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children != null && depth > 0) {
            for (TreeNode c : children) {
                TreeNode found = c.getTreeNode(nodeId, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Hands this node and its descendants, to the given depth, to the action. */
    public void iterate(int depth, Consumer<TreeNode> action) {
        action.accept(this);
        if (children != null && depth > 0) {
            for (TreeNode c : new ArrayList<>(children)) {
                c.iterate(depth - 1, action);
            }
        }
    }

    @Override
    public String toString() {
        return text;
    }
}
