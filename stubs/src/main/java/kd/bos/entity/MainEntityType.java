// Stand-in for the platform's MainEntityType: the type of a stored entity (one per entity number); see HOST.md "Data".
package kd.bos.entity;

public class MainEntityType extends EntityType implements Cloneable {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The application the entity belongs to: the one application this host's registry serves. */
    public String getAppId() {
        return kd.bos.host.Start.appId();
    }

    /** A type of the same name with the same properties and entries, to which fields can be added without changing this one. */
    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.getProperties().addAll(getProperties());
        copyEntryTypesTo(copy);
        return copy;
    }

    /** A type read back from serialized form is the store's one type of that entity. */
    protected Object readResolve() {
        return getClass() == BasedataEntityType.class || getClass() == BillEntityType.class ? kd.bos.host.Store.type(getName()) : this;
    }
}
