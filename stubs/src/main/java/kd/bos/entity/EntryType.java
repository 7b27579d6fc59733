// Stand-in for the platform's EntryType: the type of an entity's entry rows; see HOST.md "Data".
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }

    @Override
    protected kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType newEntryType(String propertyName) {
        return new SubEntryType(propertyName, this);
    }
}
