/*
 * Configures a single-member dimension picker field. Setters record the dimension, the kind of
 * members and a callback class name for other code to read back. The form id, status and scope are
 * written into the picker's show parameter each time a selection opens. The constructor registers
 * that step after the listener the superclass constructor adds, so both act on the same event.
 */
package kd.fi.bcm.formplugin.database;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;

/** The single-member F7 of a dimension field: which dimension, which kind of members, who handles the pick. */
public class BasedataEditSingleMemberF7 extends DimSingleBasedataedit {
    private Long dimId;
    private int f7Value;
    private String dimNumber;
    /**
     * Defaults to COMMON, so getType returns null only after an explicit setType(null).
     */
    private SingleF7TypeEnum type = SingleF7TypeEnum.COMMON;
    private boolean onlyReturnId;
    private boolean displayAllFyOrPeriodMemb;
    private String callBackClassName;
    private final Map<String, Object> userObject = new HashMap<>();
    private String formId;
    private OperationStatus status;
    /**
     * Boxed so that null means no scope was set; only after setScope is the 'scope' custom
     * parameter passed to the picker.
     */
    private Integer scope;

    public BasedataEditSingleMemberF7() {
        addBeforeF7SelectListener(this::applyShowSettings);
    }

    /** The selection opens in the form, status and member scope set on this F7 (when set). */
    private void applyShowSettings(BeforeF7SelectEvent evt) {
        FormShowParameter parameter = evt.getFormShowParameter();
        // Each setting is applied only when it has been set, so an unset one leaves the show
        // parameter's own value in place.
        if (formId != null) {
            parameter.setFormId(formId);
        }
        if (status != null) {
            parameter.setStatus(status);
        }
        if (scope != null) {
            parameter.setCustomParam("scope", scope);
        }
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public int getF7Value() {
        return f7Value;
    }

    public void setF7Value(int f7Value) {
        this.f7Value = f7Value;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public SingleF7TypeEnum getType() {
        return type;
    }

    public void setType(SingleF7TypeEnum type) {
        this.type = type;
    }

    public boolean isOnlyReturnId() {
        return onlyReturnId;
    }

    public void setOnlyReturnId(boolean onlyReturnId) {
        this.onlyReturnId = onlyReturnId;
    }

    public boolean isDisplayAllFyOrPeriodMemb() {
        return displayAllFyOrPeriodMemb;
    }

    public void setDisplayAllFyOrPeriodMemb(boolean displayAllFyOrPeriodMemb) {
        this.displayAllFyOrPeriodMemb = displayAllFyOrPeriodMemb;
    }

    public String getCallBackClassName() {
        return callBackClassName;
    }

    public void setCallBackClassName(String callBackClassName) {
        this.callBackClassName = callBackClassName;
    }

    /**
     * Keys are unique: adding an existing key replaces its value, and getUserObject returns null
     * for a key never added.
     */
    public void addUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }
}
