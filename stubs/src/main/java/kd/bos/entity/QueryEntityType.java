// Stand-in for the platform's QueryEntityType: a kind of main entity type; see HOST.md "Data".
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    public QueryEntityType() {
    }

    public QueryEntityType(String name) {
        super(name);
    }

    /** The stored entity this query type reads. */
    public MainEntityType getMainEntityType() {
        return kd.bos.host.Store.type(getName());
    }
}
