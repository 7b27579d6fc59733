package kd.fi.bcm.business.tree.bizrule;

import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * A catalog of business rules in the catalog tree; its data is the catalog number.
 */
public class BizRuleCatalogTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    public BizRuleCatalogTreeNode(String id, String name) {
        super(id, name);
    }
}
