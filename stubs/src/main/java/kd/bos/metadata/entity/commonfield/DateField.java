// Stand-in for the platform's DateField: a date field's metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateProp;

public class DateField extends Field<DateProp> {
}
