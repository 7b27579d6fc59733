// Stand-in for the platform's BooleanProp: a kind of field; see HOST.md "Data".
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        setPropertyType(Boolean.class);
    }
}
