// Stand-in for the platform's RefEntityType: a referenced entity's type, naming its name property; see HOST.md "Data".
package kd.bos.entity;

public class RefEntityType extends MainEntityType {
    private String nameProperty = "name";

    public RefEntityType() {
    }

    public RefEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return nameProperty;
    }
}
