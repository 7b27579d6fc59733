/*
 * Carries one new member to save: its row wrapper, its member tree object and an optional base
 * member object. PersistProxy.batchSave saves the non-null base members before the tree objects.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 待持久化的新增成员：导入行、成员树对象及基础成员对象
 */
public class PersistEntry {
    private final ImportBillIndexWrap billWrap;

    private final DynamicObject memberTreeDy;

    private final DynamicObject memberDy;

    public PersistEntry(ImportBillIndexWrap billWrap, DynamicObject memberTreeDy, DynamicObject memberDy) {
        this.billWrap = billWrap;
        this.memberTreeDy = memberTreeDy;
        this.memberDy = memberDy;
    }

    public ImportBillIndexWrap getBillWrap() {
        return billWrap;
    }

    public DynamicObject getMemberTreeDy() {
        return memberTreeDy;
    }

    public DynamicObject getMemberDy() {
        return memberDy;
    }
}
