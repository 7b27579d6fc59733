// Stand-in for the platform's MainEntityType: the type of a stored entity (one per entity number); see HOST.md "Data".
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** A type read back from serialized form is the store's one type of that entity. */
    protected Object readResolve() {
        return getClass() == BasedataEntityType.class || getClass() == BillEntityType.class ? kd.bos.host.Store.type(getName()) : this;
    }
}
