/*
 * Holds one pairing of an entity member with a business process member, with optional source
 * records and links to a parent and ordered children; addChild keeps the parent link, child set
 * and sibling position in step.
 */
package kd.fi.bcm.business.qing.model;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class EAndBPNode {

    private long orgId;
    private String orgNum;
    private long bpId;
    private String bpnum;
    private EAndBPNode parent;
    /**
     * Created on the first non-null addChild; a LinkedHashSet keeps insertion order and, with no
     * equals override here, tells children apart by identity.
     */
    private Set<EAndBPNode> childs;
    private DynamicObject org;
    private DynamicObject bp;
    /**
     * Position among the parent's non-null children, starting at 0.
     */
    private int desq;
    /**
     * Count of non-null children added so far, used as the next child's desq.
     */
    private int childSize;


    public EAndBPNode(long orgId, long bpId, String orgNum, String bpnum) {
        this.orgId = orgId;
        this.bpId = bpId;
        this.orgNum = orgNum;
        this.bpnum = bpnum;
    }


    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBpId() {
        return bpId;
    }

    public void setBpId(long bpId) {
        this.bpId = bpId;
    }

    public String getOrgNum() {
        return orgNum;
    }

    public void setOrgNum(String orgNum) {
        this.orgNum = orgNum;
    }

    public String getBpnum() {
        return bpnum;
    }

    public void setBpnum(String bpnum) {
        this.bpnum = bpnum;
    }

    public EAndBPNode getParent() {
        return parent;
    }

    public void setParent(EAndBPNode parent) {
        this.parent = parent;
    }

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public DynamicObject getBp() {
        return bp;
    }

    public void setBp(DynamicObject bp) {
        this.bp = bp;
    }


    public void setChilds(Set<EAndBPNode> childs) {
        this.childs = childs;
    }

    public Set<EAndBPNode> getChilds() {
        return childs;
    }

    /**
     * Null children are ignored and take no position: three adds with the middle one null give
     * positions 0 and 1.
     */
    public void addChild(EAndBPNode child) {
        if (child != null) {
            child.setDesq(childSize++);
            child.setParent(this);
            if (childs == null) {
                childs = new LinkedHashSet<>();
            }
            childs.add(child);
        }

    }


    /**
     * Concatenates both ids as decimal text with no separator, for example orgId 12 and bpId 345
     * give "12345"; EAndBPTreeBulider uses it to find an existing node.
     */
    public String getKey() {
        return "" + orgId + bpId;

    }

    public boolean isLeaf() {
        return childs == null || childs.size() == 0;
    }

    public void setDesq(int desq) {
        this.desq = desq;
    }

    public int getDesq() {
        return desq;
    }
}
