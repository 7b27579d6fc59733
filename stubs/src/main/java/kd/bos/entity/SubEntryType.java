// Stand-in for the platform's SubEntryType: the type of an entry's sub-entry rows; see HOST.md "Data".
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType() {
    }

    private kd.bos.dataentity.metadata.IDataEntityType parent;

    public SubEntryType(String name) {
        super(name);
    }

    public SubEntryType(String name, kd.bos.dataentity.metadata.IDataEntityType parent) {
        super(name);
        this.parent = parent;
    }

    /** The entry type whose rows hold these sub-entry rows. */
    public kd.bos.dataentity.metadata.IDataEntityType getParent() {
        return parent;
    }
}
