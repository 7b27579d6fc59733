// Stand-in for the platform's base model: the data model of an open form in the host.
package kd.bos.mvc.base;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.host.FormSpec;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseModel extends AbstractFormDataModel {
    public BaseModel(FormSpec spec) {
        super(spec);
    }

    /** New data copied from the stored object (without its id), as the copy operation does. */
    public void copy(Object pk, boolean fireEvents) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(pk, getDataEntityType().getName());
        DynamicObject copy = new DynamicObject(getDataEntityType());
        for (Map.Entry<String, Object> v : source.getValues().entrySet()) {
            if (!"id".equals(v.getKey())) {
                copy.set(v.getKey(), v.getValue());
            }
        }
        if (fireEvents) {
            createNewData(copy);
        } else {
            loadData(copy);
        }
    }

    /** Loads the stored object of that primary key into the model. */
    public void load(Object pk) {
        loadData(BusinessDataServiceHelper.loadSingle(pk, getDataEntityType().getName()));
    }
}
