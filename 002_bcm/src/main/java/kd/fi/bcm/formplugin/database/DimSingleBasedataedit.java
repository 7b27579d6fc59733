/*
 * Backs a basedata field that picks one dimension member. When the selection opens,
 * prepareSelection points a list at the configured entity, sets its caption, passes the model id
 * and the custom data as JSON, and adds the custom filter. It also keeps the event, so
 * setCustomFilter called while that event is being handled can still add its filter. The model
 * filter comes from getQFilter, which creates it on first use.
 */
package kd.fi.bcm.formplugin.database;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * A field selecting one member of a dimension: its list shows the member entity of the model,
 * with the field's filters, the custom filter set while the selection opens, its title and data.
 */
public class DimSingleBasedataedit extends BasedataEdit {
    private String f7Name;
    private String f7title;
    private Long modelId;
    private String entity;
    private String entryKey;
    private String editSearchProp;
    private QFilter customFilter;
    private Map<String, Object> customData = new HashMap<>();
    /**
     * The event of the latest opening, held so setCustomFilter can reach it; transient, so it is
     * left out when the field is serialized.
     */
    private transient BeforeF7SelectEvent openingEvent;

    public DimSingleBasedataedit() {
        addBeforeF7SelectListener(this::prepareSelection);
    }

    /** Runs first when the selection opens: the list shows the member entity under the title. */
    private void prepareSelection(BeforeF7SelectEvent evt) {
        openingEvent = evt;
        // Entity, caption and custom params apply only when the opening uses a list parameter; the
        // custom filter below is added for any parameter type.
        if (evt.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            if (entity != null) {
                parameter.setBillFormId(entity);
            }
            if (f7title != null) {
                parameter.setCaption(f7title);
            }
            // The model id is passed even when null; customData is never null here because
            // setCustomData replaces null with an empty map.
            parameter.setCustomParam("modelId", modelId);
            parameter.setCustomParam("customData", ObjectSerialUtil.toJson(customData));
        }
        if (customFilter != null) {
            evt.addCustomQFilter(customFilter);
        }
    }

    public QFilter getQFilter() {
        // The model filter is added only when the field has no filters yet: with modelId 7, an
        // empty list gains model = 7 and that filter is returned. If filters already exist, the
        // first one is returned unchanged, whatever it tests.
        if (getQFilters().isEmpty()) {
            getQFilters().add(new QFilter("model", "=", modelId));
        }
        return getQFilters().get(0);
    }

    public QFilter getCustomFilter() {
        return customFilter;
    }

    /** Narrows the list; set while the selection opens, it applies to that selection. */
    public void setCustomFilter(QFilter customFilter) {
        this.customFilter = customFilter;
        // With no opening yet, the filter is only stored, and prepareSelection adds it at the next
        // opening.
        if (openingEvent != null && customFilter != null) {
            openingEvent.addCustomQFilter(customFilter);
        }
    }

    public String getF7Name() {
        return f7Name;
    }

    public void setF7Name(String f7Name) {
        this.f7Name = f7Name;
    }

    public String getF7title() {
        return f7title;
    }

    public void setF7title(String f7title) {
        this.f7title = f7title;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
        // Also pushed as client state under the same key, so the client side uses the same search
        // property.
        putClientState("editSearchProp", editSearchProp);
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        // A null map is replaced by an empty one, so the JSON passed at opening always describes a
        // map.
        this.customData = customData == null ? new HashMap<>() : customData;
    }
}
