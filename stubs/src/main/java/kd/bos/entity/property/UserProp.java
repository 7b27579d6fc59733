// Stand-in for the platform's UserProp: a kind of BasedataProp; see HOST.md "Data".
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
    public UserProp() {
    }
}
