package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Investment change types (bcm_invchangetype): the preset ones (model 0) copied into a model.
 */
public class InvChangeTypeServiceHelper {

    /** Copies the enabled preset change types into the model, the model's default ones. */
    public static void setDefaultChangeType(long modelId) {
        DynamicObject[] presets = BusinessDataServiceHelper.load("bcm_invchangetype", "number,name,enable,isdefault",
                new QFilter("model", "=", 0L).and("enable", "=", "1").toArray());
        List<DynamicObject> copies = new ArrayList<>(presets.length);
        for (DynamicObject p : presets) {
            DynamicObject c = BusinessDataServiceHelper.newDynamicObject("bcm_invchangetype");
            c.set("model", modelId);
            c.set("number", p.get("number"));
            c.set("name", p.get("name"));
            c.set("enable", "1");
            c.set("isdefault", "1");
            copies.add(c);
        }
        if (!copies.isEmpty()) {
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        }
    }
}
