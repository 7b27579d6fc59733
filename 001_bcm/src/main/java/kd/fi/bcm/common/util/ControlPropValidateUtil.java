/*
 * Walks the text properties of the model's entity type and returns a message for the first whose
 * current value, as text, is longer than its declared maximum; empty when none is.
 */
package kd.fi.bcm.common.util;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.TextProp;

public class ControlPropValidateUtil {

    /** A message for the first text field whose value is longer than the field allows, if any. */
    public static Optional<String> validateData(IDataModel model) {
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            // A maximum of 0 or below means the property is not checked.
            if (p instanceof TextProp && ((TextProp) p).getMaxLenth() > 0) {
                Object value = data.get(p.getName());
                if (value != null && value.toString().length() > ((TextProp) p).getMaxLenth()) {
                    // The property name is used when there is no display name, so the message
                    // always names a field.
                    String caption = p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString();
                    return Optional.of(String.format(ResManager.loadKDString("%1$s的长度不能超过%2$s。", "ControlPropValidateUtil_0",
                            "fi-bcm-common"), caption, ((TextProp) p).getMaxLenth()));
                }
            }
        }
        return Optional.empty();
    }
}
