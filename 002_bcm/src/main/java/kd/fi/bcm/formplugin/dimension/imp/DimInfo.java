/*
 * Immutable holder for one member created during an import save: the base member, its member-tree
 * object, the parent's number and its position among the parent's children. saveChildren builds
 * one per new member, and afterSaveBatch receives the whole list.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 引入保存的一个成员：基础成员、成员树对象、上级编码及在上级下的序号
 */
public class DimInfo {
    private final DynamicObject baseDyn;
    private final DynamicObject treeDyn;
    private final String parentNumber;
    private final int index;

    public DimInfo(DynamicObject baseDyn, DynamicObject treeDyn, String parentNumber, int index) {
        this.baseDyn = baseDyn;
        this.treeDyn = treeDyn;
        this.parentNumber = parentNumber;
        this.index = index;
    }

    public DynamicObject getBaseDyn() {
        return baseDyn;
    }

    public DynamicObject getTreeDyn() {
        return treeDyn;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public int getIndex() {
        return index;
    }
}
