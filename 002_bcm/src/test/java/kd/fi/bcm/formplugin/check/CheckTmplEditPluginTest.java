/*
 * Tests the check template edit form by opening it in add-new mode the way the template list does
 * and driving it through Host. openNew supplies the model, the scenario and a catalog given as
 * JSON text. confirm presses the confirm button and hands back only the messages that press
 * produced. One test checks the values taken from the opener, the default difference mode and when
 * the formula panel shows; the other walks confirm through its validation errors one at a time.
 */
package kd.fi.bcm.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class CheckTmplEditPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /** Opens a new check template as the template list does: its model, scenario and catalog. */
    private static BaseView openNew(DynamicObject model, DynamicObject scenario, long catalog) {
        FormShowParameter p = Host.showParameter("CheckTmplEditPlugin");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        p.setCustomParam("KEY_SCENARIO_ID", scenario.getLong("id"));
        // The catalog id is embedded as a JSON string, and the test later expects the same digits
        // back as the templatecatalog value: 77 gives "77".
        p.setCustomParam("catalog", "{\"id\":\"" + catalog + "\",\"name\":\"Intercompany\"}");
        p.setCustomParam("isNew", true);
        return Host.open(p, Fixtures.openParent());
    }

    private static List<String> confirm(BaseView view) {
        // Draining before the click throws away earlier messages, so the list returned after the
        // click holds only what confirm showed.
        view.drainShown();
        Host.itemClick(view, "advcontoolbarap", "btn_confirm");
        return view.drainShown();
    }

    @Test
    void aNewTemplateTakesItsOpenersModelAndCatalogAndOnlyTheCustomRuleShowsTheFormulaPanel() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "CTE_M1", "name", "Check model");
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "number", "CTE_S1", "name", "Actual", "model", model);
        BaseView view = openNew(model, scenario, 77L);

        assertEquals(model.getPkValue(), ((DynamicObject) view.getModel().getValue("model")).getPkValue());
        assertEquals(scenario.getPkValue(), ((DynamicObject) view.getModel().getValue("scenario")).getPkValue());
        assertEquals("77", String.valueOf(view.getModel().getValue("templatecatalog")));
        assertEquals("1", view.getModel().getValue("diffmode"));
        assertEquals("[1=取大, 2=取小, 6=绝对取大, 7=绝对取小, 5=取零, 3=手工确认, 4=自定义规则]",
                String.valueOf(view.getControl("diffmode").getClientState().get("comboItems")));
        assertFalse(view.getVisibleStates().get("flexpanelap2"));
        assertFalse(view.getEnableStates().get("copy"));
        // Filling in the opener's model, scenario and catalog must not mark the new form as
        // changed.
        assertFalse(view.getModel().getDataChanged());

        // Of the seven difference modes, only "4", the custom rule, shows flexpanelap2; switching
        // to "3" hides it again.
        Host.setValue(view, "diffmode", "4", -1);
        assertTrue(view.getVisibleStates().get("flexpanelap2"));
        Host.setValue(view, "diffmode", "3", -1);
        assertFalse(view.getVisibleStates().get("flexpanelap2"));
    }

    @Test
    void confirmRefusesABlankOrNonAlphanumericOrTakenNumberAndATemplateWithoutRows() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "CTE_M2", "name", "Check model");
        DynamicObject other = Fixtures.save("bcm_model", "number", "CTE_M3", "name", "Other model");
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "number", "CTE_S2", "name", "Actual", "model", model);
        Fixtures.save("bcm_checktmpl", "number", "TAKEN", "name", "Taken", "model", model);
        Fixtures.save("bcm_checktmpl", "number", "ELSEWHERE", "name", "Elsewhere", "model", other);
        BaseView view = openNew(model, scenario, 78L);

        // Each step fixes the previous error so that confirm reaches its next check: first a blank
        // number, then "CT-01", refused for its hyphen, then a number already used in this model.
        assertEquals("[error: “编码”不能为空。]", confirm(view).toString());
        Host.setValue(view, "number", "CT-01", -1);
        assertEquals("[error: “编码”只能输入字母跟数字。]", confirm(view).toString());
        Host.setValue(view, "number", "TAKEN", -1);
        Host.setValue(view, "name", "Mine", -1);
        assertEquals("[error: “编码”重复。]", confirm(view).toString());
        // ELSEWHERE exists only in the other model, so the number passes here and the name
        // "Taken", used in this model, is what clashes.
        Host.setValue(view, "number", "ELSEWHERE", -1);
        Host.setValue(view, "name", "Taken", -1);
        assertEquals("[error: “名称”重复。]", confirm(view).toString());
        Host.setValue(view, "name", "Mine", -1);
        // With a valid number and name, confirm still refuses a template that has no entry rows.
        assertEquals("[error: 请填充分录数据。]", confirm(view).toString());
    }
}
