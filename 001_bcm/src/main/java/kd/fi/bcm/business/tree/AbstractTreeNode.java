/*
 * Supplies a generic tree node holding id, display name, original name, parent link, child list,
 * opened flag and payload. Children are linked through addChild, which also sets the back pointer.
 * getTreeNode searches the subtree by id down to a given depth.
 */
package kd.fi.bcm.business.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * The plain tree node: id, name, parent, children, opened state and data.
 */
public abstract class AbstractTreeNode<T> implements ITreeNode<T> {

    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private ITreeNode<T> parent;
    private List<ITreeNode<T>> children = new ArrayList<>();
    private boolean opened;
    private T data;
    private String finalname;

    protected AbstractTreeNode(String id, String name) {
        this.id = id;
        this.name = name;
        // finalname starts equal to name and setName does not change it, so it keeps the
        // constructed name after the shown name is edited.
        this.finalname = name;
    }

    protected AbstractTreeNode(String id, String name, ITreeNode<T> parent) {
        this(id, name);
        this.parent = parent;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /** The name the node was built with, before suffixes were added to its shown name. */
    public String getFinalname() {
        return finalname;
    }

    protected void setFinalname(String finalname) {
        this.finalname = finalname;
    }

    @Override
    public ITreeNode<T> getParent() {
        return parent;
    }

    @Override
    public void setParent(ITreeNode<T> parent) {
        this.parent = parent;
    }

    @Override
    public List<ITreeNode<T>> getChildren() {
        return children;
    }

    /**
     * Replaces the list as is; unlike addChild, it does not set the parent of the new children.
     */
    public void setChildren(List<ITreeNode<T>> children) {
        this.children = children;
    }

    @Override
    public void addChild(ITreeNode<T> child) {
        children.add(child);
        // Setting the parent keeps both links in step, but the child is not removed from a
        // previous parent's list.
        child.setParent(this);
    }

    public int getChildSize() {
        return children.size();
    }

    @Override
    public boolean isOpened() {
        return opened;
    }

    @Override
    public void SetIsOpened(boolean isOpened) {
        this.opened = isOpened;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public void setData(T data) {
        this.data = data;
    }

    /** This node or a descendant of it, no deeper than depth levels below, with that id; null when none. */
    public ITreeNode<T> getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        // Depth 0 checks only this node, and depth 1 also checks the children. getTreeNode(id, 2)
        // on a root reaches grandchildren but not great-grandchildren.
        if (depth <= 0) {
            return null;
        }
        for (ITreeNode<T> child : children) {
            // Children of another ITreeNode type are compared by id only, and their own children
            // are not searched.
            ITreeNode<T> found = child instanceof AbstractTreeNode ? ((AbstractTreeNode<T>) child).getTreeNode(nodeId, depth - 1)
                    : (nodeId.equals(child.getId()) ? child : null);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public boolean isLeaf() {
        // A node is a leaf whenever its child list is empty, whatever its opened state.
        return children.isEmpty();
    }
}
