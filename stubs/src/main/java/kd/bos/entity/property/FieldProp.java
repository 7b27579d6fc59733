// Stand-in for the platform's FieldProp: a field of an entity; see HOST.md "Data".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    public FieldProp() {
    }
}
