// Stand-in for the platform's BasedataEntityType: a kind of main entity type; see HOST.md "Data".
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }
}
