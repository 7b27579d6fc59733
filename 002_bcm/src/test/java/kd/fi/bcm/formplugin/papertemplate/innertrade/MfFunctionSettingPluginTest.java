/*
 * Opens the MF function setting form with one extension model passed as both seller and purchaser.
 * Clicking the member text opens the field picker, which must list only that model's two fields,
 * in their linked order. Picking the first field and pressing OK must fill the form's extendfield.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class MfFunctionSettingPluginTest {
    /** The field picker of MF (bcm_structofextend_f7, ExtDimMemberF7Plugin) lists the seller's extension model fields; the pick fills extendfield. */
    @Test
    void theFieldPickerListsTheExtensionModelsFieldsAndThePickFillsTheField() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "MF_M" + System.nanoTime(), "reporttype", "3");
        Fixtures.save("bcm_configsetting", "number", "ExtFieldNum", "config", "{\"n\":20,\"t\":10,\"d\":5}");
        // The group is a level-2 node that is not a leaf. The two fields below it are level-3
        // leaves with dseq 1 and 2, mapped to a text column and a numeric column.
        DynamicObject group = Fixtures.save("bcm_structofextend", "model", model, "number", "MF_G1", "name", "Contracts", "level", 2,
                "grouptype", "1", "isleaf", false, "status", "C");
        DynamicObject f1 = Fixtures.save("bcm_structofextend", "model", model, "number", "MF_F1", "name", "Contract no", "level", 3,
                "parent", group, "dseq", 1, "datatype", "3", "fieldmapped", "textext1", "isleaf", true, "status", "C");
        DynamicObject f2 = Fixtures.save("bcm_structofextend", "model", model, "number", "MF_F2", "name", "Amount", "level", 3,
                "parent", group, "dseq", 2, "datatype", "1", "fieldmapped", "numext1", "isleaf", true, "status", "C");
        DynamicObject em = Fixtures.save("bcm_extendsmodel", "model", model, "number", "MF_EM1", "name", "Contract model", "extendsgroup", group,
                "status", "C");
        // These rows link both fields to the extension model with seq 0 and 1. The later assertion
        // expects f1, the field at seq 0, as the first row.
        Fixtures.save("bcm_extmodelfield", "extmodelid", em, "extfield", f1, "seq", 0);
        Fixtures.save("bcm_extmodelfield", "extmodelid", em, "extfield", f2, "seq", 1);
        FormShowParameter p = Host.showParameter("bcm_mffunctionset");
        p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        p.setCustomParam("seller", em.getLong("id"));
        p.setCustomParam("purchaser", em.getLong("id"));
        BaseView mf = Fixtures.child(p, Fixtures.openParent());
        Host.click(mf, "modeltext");
        // The picker is the open view whose form id is bcm_structofextend_f7. reduce((a, b) -> b)
        // keeps the last such view, so a picker left open by an earlier click would not be chosen.
        BaseView picker = Host.views().stream().filter(v -> "bcm_structofextend_f7".equals(v.getFormShowParameter().getFormId()) && !v.isClosed())
                .reduce((a, b) -> b).get();
        BillList list = picker.getControl("billlistap");
        // A count of 2 means the two linked fields are listed and the group node, though also a
        // bcm_structofextend record of this model, is not.
        assertEquals(2, list.getCurrentListAllRowCollection().size());
        assertEquals(f1.getPkValue(), list.getCurrentListAllRowCollection().get(0).getPrimaryKeyValue());
        // Clicking row 0 selects f1, and btnok returns that pick to the MF form.
        list.fireRowClick(0);
        Host.click(picker, "btnok");
        assertEquals(f1.getPkValue(), ((DynamicObject) mf.getModel().getValue("extendfield")).getPkValue());
    }
}
