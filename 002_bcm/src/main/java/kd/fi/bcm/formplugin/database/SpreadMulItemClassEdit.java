package kd.fi.bcm.formplugin.database;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;

/**
 * The member selection opened from a spread cell: the spread's item class field, selecting several members; for an
 * extended float dimension the list is told the model, dimension and member scopes to offer.
 */
public class SpreadMulItemClassEdit extends ItemClassEdit {
    private String modelNumber;
    private String dimNumber;
    private List<DynaMembScopeInfo> scopes;

    public SpreadMulItemClassEdit(ItemClassEdit spreadEdit) {
        setKey(spreadEdit.getKey());
        setFieldKey(spreadEdit.getFieldKey());
        setView(spreadEdit.getView());
        setModel(spreadEdit.getModel());
        setF7MultipleSelect(true);
        addBeforeF7SelectListener(this::passQueryInfo);
    }

    /** The model, dimension and member scopes the list offers (extended float dimensions). */
    public void setQueryInfo(String modelNumber, String dimNumber, List<DynaMembScopeInfo> scopes) {
        this.modelNumber = modelNumber;
        this.dimNumber = dimNumber;
        this.scopes = scopes;
    }

    private void passQueryInfo(BeforeF7SelectEvent evt) {
        if (dimNumber != null && evt.getFormShowParameter() != null) {
            evt.getFormShowParameter().setCustomParam("modelNumber", modelNumber);
            evt.getFormShowParameter().setCustomParam("dimNumber", dimNumber);
            evt.getFormShowParameter().setCustomParam("dynaMembScopes",
                    ObjectSerialUtil.toByteSerialized(scopes == null ? new ArrayList<>() : new ArrayList<>(scopes)));
        }
    }
}
