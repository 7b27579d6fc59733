package kd.fi.bcm.business.tree;

import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

/**
 * A node of a tree shown in a tree view: its id and name, its parent and children, whether it shows
 * opened, and the data it carries.
 */
public interface ITreeNode<T> extends Serializable {

    String getId();

    void setId(String id);

    String getName();

    void setName(String name);

    ITreeNode<T> getParent();

    void setParent(ITreeNode<T> parent);

    List<ITreeNode<T>> getChildren();

    void addChild(ITreeNode<T> child);

    boolean isOpened();

    void SetIsOpened(boolean isOpened);

    T getData();

    void setData(T data);

    boolean isLeaf();

    /** Hands this node and the nodes below it, down to depth levels, to the action (parents first). */
    default void iterate(int depth, Consumer<ITreeNode<T>> action) {
        action.accept(this);
        if (depth > 0) {
            for (ITreeNode<T> child : new java.util.ArrayList<>(getChildren())) {
                child.iterate(depth - 1, action);
            }
        }
    }

    /** Takes the child out of this node's children. */
    default void removeChild(ITreeNode<T> child) {
        getChildren().remove(child);
    }
}
