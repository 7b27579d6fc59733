// Stand-in for the platform's ModifyDateProp: a kind of DateProp; see HOST.md "Data".
package kd.bos.entity.property;

public class ModifyDateProp extends DateProp {
    public ModifyDateProp() {
    }
}
