// Stand-in for the platform's MulBasedataProp: a field holding several base data references as rows; see HOST.md "Data".
package kd.bos.entity.property;

public class MulBasedataProp extends EntryProp {
    private String baseEntityId;

    public MulBasedataProp() {
        super(null, null);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public kd.bos.dataentity.metadata.IDataEntityType getComplexType() {
        return kd.bos.host.Store.type(baseEntityId);
    }
}
