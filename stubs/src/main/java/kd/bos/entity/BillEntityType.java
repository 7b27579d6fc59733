// Stand-in for the platform's BillEntityType: a kind of main entity type; see HOST.md "Data".
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }
}
