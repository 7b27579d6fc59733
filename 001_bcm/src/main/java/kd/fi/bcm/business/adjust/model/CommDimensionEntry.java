/*
 * Writes one common dimension-member pair as a new row of the adjustment's commembentry
 * collection.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;

/**
 * A dimension fixed to one member for the whole adjustment (row of commembentry).
 */
public class CommDimensionEntry extends DimAndMemberPareEntry {

    private static final long serialVersionUID = 1L;

    public CommDimensionEntry(AdjustModel model) {
        super(model);
    }

    /**
     * Appends a row holding the dimension id, the member id and the entity sign, each null when
     * unset, and takes the next sequence from the shared counter. Consecutive calls with one
     * counter therefore number the rows 1, 2, 3. Returns the parent's collection.
     */
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObjectCollection coll = parent.getDynamicObjectCollection("commembentry");
        DynamicObject row = coll.addNew();
        row.set("comdimension", getDimension() == null ? null : getDimension().getId());
        row.set("commembid", getMember() == null ? null : getMember().getId());
        row.set("comentitysign", getNumber());
        row.set("seq", incrementer.getAndIncrement());
        return coll;
    }
}
