// Stand-in for the platform's CreaterProp: a kind of UserProp; see HOST.md "Data".
package kd.bos.entity.property;

public class CreaterProp extends UserProp {
    public CreaterProp() {
    }
}
