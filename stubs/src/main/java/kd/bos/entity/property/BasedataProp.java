// Stand-in for the platform's BasedataProp: a field referring to base data, held as a nested DynamicObject; see HOST.md "Data".
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private String baseEntityId;
    private String displayProp = "name";

    public BasedataProp() {
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of the referred base data; that of the nested objects when no entity was named. */
    public kd.bos.dataentity.metadata.IDataEntityType getComplexType() {
        return baseEntityId != null ? kd.bos.host.Store.type(baseEntityId) : getParent() == null ? null
                : ((kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) getParent()).getEntryType(getName());
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
