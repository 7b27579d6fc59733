/*
 * Writes one spread dimension and its member as a new row of a parent object's spreadmembentry
 * collection, numbering the row from a counter that the caller shares across rows.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;

/**
 * A dimension spread into its own column of the adjustment sheet (row of spreadmembentry).
 */
public class SpreadDimensionEntry extends DimAndMemberPareEntry {

    private static final long serialVersionUID = 1L;

    public SpreadDimensionEntry(AdjustModel model) {
        super(model);
    }

    /**
     * Appends to the collection instead of replacing it, so calling this once per entry with one
     * incrementer gives consecutive seq values. A missing dimension or member is stored as a null
     * id. The whole collection is returned, not the new row.
     */
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObjectCollection coll = parent.getDynamicObjectCollection("spreadmembentry");
        DynamicObject row = coll.addNew();
        row.set("spreaddimension", getDimension() == null ? null : getDimension().getId());
        row.set("spreadmembid", getMember() == null ? null : getMember().getId());
        row.set("spreadentitysign", getNumber());
        row.set("seq", incrementer.getAndIncrement());
        return coll;
    }
}
