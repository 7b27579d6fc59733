// Stand-in for the platform's DateProp: a kind of field; see HOST.md "Data".
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    public DateProp() {
        setPropertyType(java.util.Date.class);
    }
}
