// Stand-in for the platform's ModifierProp: a kind of UserProp; see HOST.md "Data".
package kd.bos.entity.property;

public class ModifierProp extends UserProp {
    public ModifierProp() {
    }
}
