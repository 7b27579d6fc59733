/*
 * Opens the template list on a catalog, clicks the add-custom-template button, then fills and
 * confirms the base info form that opens. The test then takes the newest base info and design
 * views from Host.views and checks two things: the design page runs MultiViewTemplateProcess, and
 * it carries the serialized TemplateModel of the new template.
 */
package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.formplugin.template.multiview.MultiViewTemplateProcess;

/** A financial template added from the template list (its basic info confirmed) opens on its design page. */
class TemplateListAddFinancialTemplateTest {

    @Test
    void confirmingTheBasicInfoOfANewFinancialTemplateOpensItsDesignPage() throws Exception {
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "TLF_M" + System.nanoTime());
        DynamicObject catalog = Fixtures.save("bcm_templatecatalog", "model", model, "number", "C1", "name", "Monthly", "parent", 0L,
                "catalogtype", "0");
        FormShowParameter p = Host.showParameter("TemplateListPlugin");
        p.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        // Opened at top level; the catalog node is then clicked under root "0" so that the new
        // template belongs to it.
        BaseView list = Host.open(p, null);
        ((TreeView) list.getControl("treeviewap")).fireTreeNodeClick("0", catalog.getPkValue());

        Host.itemClick(list, "toolbarap", "btn_addcustomtemplate");
        // reduce((a, b) -> b) keeps the last matching view, the newest one opened; get throws if
        // the button opened none.
        BaseView basicInfo = Host.views().stream().filter(v -> "bcm_templateentity".equals(v.getFormId())).reduce((a, b) -> b).get();
        Host.setValue(basicInfo, "number", "CF", -1);
        Host.setValue(basicInfo, "name", "Cash flow", -1);
        // Template type "0" is the financial case this test covers.
        Host.setValue(basicInfo, "templatetype", "0", -1);
        Host.invokeOperation(basicInfo, "confirm");

        // Confirm closes the base info form and opens the design page in its place.
        assertTrue(basicInfo.isClosed());
        BaseView design = Host.views().stream().filter(v -> "bcm_multiviewtemplate".equals(v.getFormId())).reduce((a, b) -> b).get();
        assertTrue(design.getPlugIns().get(0) instanceof MultiViewTemplateProcess);
        // The design page receives the template as a serialized string in its template_model
        // param; a new template starts at version 1.
        TemplateModel template = ObjectSerialUtil.deSerializedBytes((String) design.getFormShowParameter().getCustomParam("template_model"));
        assertEquals("CF", template.getNumber());
        assertEquals(1, template.getVersionNumber().intValue());
    }
}
