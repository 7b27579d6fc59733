// Stand-in for the platform's DecimalField: a decimal field's metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DecimalProp;

public class DecimalField extends Field<DecimalProp> {
}
