// Stand-in for the platform's IntegerField: an integer field's metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.FieldProp;

public class IntegerField extends Field<FieldProp> {
}
