package kd.fi.bcm.business.template.model;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A model object stored as a row of an entry of its parent, in the order of its seq.
 */
public class DynaEntryObject extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public int getSeq() {
        Object seq = get("seq");
        return seq == null ? 0 : Integer.parseInt(seq.toString());
    }

    public void setSeq(int seq) {
        put("seq", seq);
    }

    @Override
    protected boolean isIncludeField(Object key) {
        return "id".equals(key);
    }

    /** Adds this object as a row of its entry in the parent and returns the entry rows. */
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject row = convert2SimpleDynamicObject();
        row.set("seq", incrementer.getAndIncrement());
        DynamicObjectCollection coll = parent.getDynamicObjectCollection(getSimpleType().getName());
        coll.add(row);
        return coll;
    }

    public DynamicObject genDynamicObject() {
        return convert2SimpleDynamicObject();
    }
}
