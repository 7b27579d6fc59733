// Stand-in for the platform's CreateDateProp: a kind of DateProp; see HOST.md "Data".
package kd.bos.entity.property;

public class CreateDateProp extends DateProp {
    public CreateDateProp() {
    }
}
