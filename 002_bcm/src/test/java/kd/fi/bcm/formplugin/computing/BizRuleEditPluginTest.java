/*
 * Tests the rule editor end to end. A new rule is opened in the common library with the parameters
 * the rule list uses, saved, and then run through the execute dialog for one organisation. The
 * model gets a process dimension, an entity root with one leaf organisation, and leaf scenario,
 * year and period members, which fill the execute dialog's four fields.
 */
package kd.fi.bcm.formplugin.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class BizRuleEditPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /** The rule list opens a new configured rule in the common library as BizRuleListPlugin.addBizRule does. */
    @Test
    void aRuleSavedInTheEditorRunsThroughTheExecuteDialogForAnOrganisation() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "BRED_M", "reporttype", "1");
        Fixtures.save("bcm_dimension", "model", model, "number", "Process", "membermodel", "bcm_processmembertree");
        DynamicObject root = Fixtures.save("bcm_entitymembertree", "model", model, "number", "Entity", "name", "Entity");
        // Only this child organisation, not the root, is picked in the execute dialog.
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "BRED_O", "name", "Org", "parent", root, "isleaf", true);
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "Actual", "name", "Actual", "isleaf", true);
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024", "name", "FY2024", "isleaf", true);
        DynamicObject period = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M01", "name", "M01", "isleaf", true);
        FormShowParameter p = Host.showParameter("bcm_bizruleentityconfig");
        p.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        p.setCustomParam("iscommon", true);
        p.setCustomParam("nodeId", "-1");
        // addFlag "1" with nodeId "-1" is how the list asks for a new rule rather than an existing
        // one.
        p.setCustomParam("addFlag", "1");
        // The catalog parameter is a single-quoted map with processcatalog and scatalog both "0".
        p.setCustomParam("catalog", "{'processcatalog':'0','scatalog':'0'}");
        BaseView editor = Fixtures.child(p, Fixtures.openParent());
        Host.setValue(editor, "number", "BRED_R", -1);
        Host.setValue(editor, "name", "New rule", -1);
        // Number and name alone are enough for the save to report success.
        Host.itemClick(editor, "toolbarap", "bar_save");
        assertTrue(editor.drainShown().contains("success: 保存成功。"));

        Host.itemClick(editor, "toolbarap", "bar_excute");
        List<BaseView> open = Host.views();
        // The execute dialog is taken as the most recently opened view, and its form id confirms
        // it.
        BaseView execute = open.get(open.size() - 1);
        assertEquals("bcm_bizruleexecuteform", execute.getFormShowParameter().getFormId());
        Host.setValue(execute, "entity", org.getPkValue(), -1);
        Host.setValue(execute, "scenario", scenario.getPkValue(), -1);
        Host.setValue(execute, "year", year.getPkValue(), -1);
        Host.setValue(execute, "period", period.getPkValue(), -1);
        // OK closes the dialog, and the completion message then appears on the editor rather than
        // on the dialog.
        Host.click(execute, "bar_ok");

        assertTrue(execute.isClosed());
        assertTrue(editor.drainShown().contains("success: 执行已完成。"));
    }
}
