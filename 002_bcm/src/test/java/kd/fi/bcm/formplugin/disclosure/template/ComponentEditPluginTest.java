/*
 * Saves a selected spreadsheet area as a component through the component edit dialog. The dialog
 * gets a serialized empty sheet, a template id, the area A1:C4, an empty page-dimension list and
 * the model id. Missing required fields are reported before a duplicate number, and a number
 * already used in the module repository is rejected. A free number closes the dialog and returns
 * "true" to the parent. It also stores a bcm_component_info row and a module repository row filed
 * under the chosen catalog.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.spread.domain.view.Sheet;

class ComponentEditPluginTest {
    @Test
    void aSelectedReportAreaIsSavedAsAComponentAndAReportSectionModuleUnderAFreeNumber() throws Exception {
        Fixtures.loadRegistry();
        long model = Fixtures.save("bcm_model", "number", "CEP_M", "name", "Group").getLong("id");
        long dm = Fixtures.save("fidm_model", "number", "CEP_DM", "model", model, "modeltype", "1").getLong("id");
        // Catalog of the disclosure model with catalogtype 1 and status C, to be chosen for the
        // new module.
        DynamicObject catalog = Fixtures.save("fidm_modulecatalog", "model", dm, "number", "CEP_CAT", "catalogtype", "1", "status", "C");
        // Takes the number CEP_USED so that using it in the dialog counts as a duplicate.
        Fixtures.save("fidm_modulerepository", "model", dm, "number", "CEP_USED", "name", "Older");
        long template = Fixtures.save("bcm_templateentity", "model", model, "number", "CEP_T").getLong("id");
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("ComponentEditPlugin");
        p.setCustomParam("sheet", ObjectSerialUtil.toByteSerialized(new Sheet()));
        p.setCustomParam("templateId", template);
        p.setCustomParam("selectedarea", "A1:C4");
        p.setCustomParam("pageDimension", "[]");
        p.setCustomParam("KEY_MODEL_ID", model);
        BaseView view = Fixtures.child(p, parent);
        // The template field comes preset from the parameters and is disabled.
        assertFalse(view.getEnableStates().get("template"));

        Host.setValue(view, "number", "CEP_USED", -1);
        Host.click(view, "btn_confrim");
        // With only a number filled in, the required-field tip is shown, and the duplicate number
        // is not yet reported.
        assertEquals(Collections.singletonList("tip: 请填写必填项。"), view.drainShown());
        Host.setValue(view, "name", "Cash table", -1);
        Host.setValue(view, "catalog", catalog.getLong("id"), -1);
        Host.click(view, "btn_confrim");
        // Once name and catalog are filled, the number CEP_USED fails as a duplicate and the
        // dialog stays open.
        assertEquals(Collections.singletonList("error: 编码重复。"), view.drainShown());
        assertFalse(view.isClosed());

        Host.setValue(view, "number", "CEP_CASH", -1);
        Host.click(view, "btn_confrim");
        assertTrue(view.isClosed());
        assertEquals("true", Fixtures.parentOf(parent).returned);
        // The component row keeps the area and the template it was cut from.
        DynamicObject info = QueryServiceHelper.queryOne("bcm_component_info", "id,template,selectedarea,name,model",
                new QFilter("number", "=", "CEP_CASH").toArray());
        assertEquals("A1:C4", info.getString("selectedarea"));
        assertEquals(template, info.getLong("template"));
        // The module is stored under the disclosure model, not the consolidation model, with type
        // 10, comefrom 2, and the chosen catalog and name.
        DynamicObject module = QueryServiceHelper.queryOne("fidm_modulerepository", "model,type,catalog,comefrom,name",
                new QFilter("number", "=", "CEP_CASH").toArray());
        assertEquals(dm, module.getLong("model"));
        assertEquals("10", module.getString("type"));
        assertEquals("2", module.getString("comefrom"));
        assertEquals(catalog.getLong("id"), module.getLong("catalog"));
        assertEquals("Cash table", module.getString("name"));
    }
}
