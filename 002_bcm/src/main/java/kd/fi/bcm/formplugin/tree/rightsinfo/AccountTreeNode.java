/*
 * Tree node with an Object payload for account trees; both constructors pass id, name and an
 * optional parent straight to AbstractTreeNode.
 */
package kd.fi.bcm.formplugin.tree.rightsinfo;

import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;

/**
 * 树形控件节点
 *
 *
 */
public class AccountTreeNode extends AbstractTreeNode<Object> {
    private static final long serialVersionUID = 1L;

    public AccountTreeNode(String id, String name) {
        super(id, name);
    }

    public AccountTreeNode(String id, String name, ITreeNode<Object> parent) {
        super(id, name, parent);
    }

}
