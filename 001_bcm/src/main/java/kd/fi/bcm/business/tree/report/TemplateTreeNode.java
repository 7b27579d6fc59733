package kd.fi.bcm.business.tree.report;

import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * A template catalog or a template in the template tree: its number, whether it is a template, whether it
 * stays in the tree (isvalid), the template usage, detail data and the id of the tree's root.
 */
public class TemplateTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;
    private String number;
    private boolean istemplate;
    private boolean isvalid = true;
    private String usage;
    private Object detailData;
    private String rootid;

    /** A node that isn't a stored catalog (the tree's root "root"): its id serves as its number. */
    public TemplateTreeNode(String id, String name) {
        this(id, name, id, false);
    }

    public TemplateTreeNode(String id, String name, String number, boolean istemplate) {
        super(id, name);
        this.number = number;
        this.istemplate = istemplate;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isIstemplate() {
        return istemplate;
    }

    public void setIstemplate(boolean istemplate) {
        this.istemplate = istemplate;
    }

    public boolean isIsvalid() {
        return isvalid;
    }

    public void setIsvalid(boolean isvalid) {
        this.isvalid = isvalid;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public Object getDetailData() {
        return detailData;
    }

    public void setDetailData(Object detailData) {
        this.detailData = detailData;
    }

    public String getRootid() {
        return rootid;
    }

    public void setRootid(String rootid) {
        this.rootid = rootid;
    }
}
