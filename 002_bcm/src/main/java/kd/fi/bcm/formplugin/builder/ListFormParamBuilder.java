/*
 * Builds a ListShowParameter that opens the list page of the given bill form inside the container
 * named by targetKey. customParam calls chain, and build returns that same parameter object.
 */
package kd.fi.bcm.formplugin.builder;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/** Builds the parameter of a bill list shown inside a panel of the page. */
public class ListFormParamBuilder {
    private final ListShowParameter parameter = new ListShowParameter();

    public ListFormParamBuilder(String billFormId, String targetKey) {
        parameter.setBillFormId(billFormId);
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
    }

    public ListFormParamBuilder customParam(String key, Object value) {
        parameter.setCustomParam(key, value);
        return this;
    }

    public ListShowParameter build() {
        return parameter;
    }
}
