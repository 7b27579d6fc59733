package kd.fi.bcm.business.tree.dimension;

import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * An organisation in the organisation tree: its number, storage type and the display name it was built
 * with (finalname), which suffixes such as a child count are added to.
 */
public class OrgTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;
    private String number;
    private String storagetype;

    public OrgTreeNode(String id, String name, String number, String storagetype, String finalname) {
        super(id, name);
        this.number = number;
        this.storagetype = storagetype;
        setFinalname(finalname);
    }

    public OrgTreeNode(String id, String name) {
        super(id, name);
    }

    public OrgTreeNode(IDNumberTreeNode node, String formatName) {
        this(String.valueOf(node.getId()), formatName, node.getNumber(),
                node.getStorageType() == null ? null : String.valueOf(node.getStorageType().index), formatName);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStoragetype() {
        return storagetype;
    }
}
