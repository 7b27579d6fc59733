// Stand-in for the platform's FieldEdit: the control of one model field (its field key defaults to the control key).
package kd.bos.form.field;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String fieldKey;
    private IDataModel model;
    private final Map<Integer, Boolean> rowEnable = new LinkedHashMap<>();

    public FieldEdit() {
    }

    public String getFieldKey() {
        return fieldKey != null ? fieldKey : getKey();
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /** The model the field reads and writes: the one set, else the view's. */
    public IDataModel getModel() {
        return model != null ? model : getView().getModel();
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public IDataEntityProperty getProperty() {
        return getModel().getProperty(getFieldKey());
    }

    public void setMustInput(boolean mustInput) {
        putClientState("mustInput", mustInput);
    }

    public void setCaption(LocaleString caption) {
        putClientState("caption", caption == null ? null : caption.getLocaleValue());
    }

    /** Enables or disables the field on a row of its entry (row -> enabled; -1 stands for every row). */
    public void setEnable(String key, boolean enable, int row) {
        if (row == -1) {
            rowEnable.clear();
        }
        rowEnable.put(row, enable);
        putClientState("enable", rowEnable);
    }

    public void setVisible(String key, boolean visible) {
        putClientState("visible", visible);
    }

    public void hideTips() {
        putClientState("tips", null);
    }
}
