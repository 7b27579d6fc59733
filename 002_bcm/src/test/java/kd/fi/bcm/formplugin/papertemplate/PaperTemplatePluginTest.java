/*
 * Opens the base-info dialog of a paper template in ADDNEW status as a child of a parent view. The
 * parent hands over the model, catalog, name, number and the template group. When the group's
 * templates use the number "EQ01", the number field is disabled, versionnumber shows 1, and
 * confirm returns a serialized map with the changed name and the kept number. When the number is
 * "EQ 01", the field stays editable, and confirm returns nothing and shows the number-format tip.
 */
package kd.fi.bcm.formplugin.papertemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;

class PaperTemplatePluginTest {
    @BeforeAll
    static void registry() throws Exception {
        // The registry is loaded once for the class, before either test.
        Fixtures.loadRegistry();
    }

    /** The base-info dialog of a new version of an elimination template in group; the parent list hands over name and number. */
    private static BaseView open(long group, String number) {
        // Each call makes a new model, numbered with nanoTime, and an INVELIM catalog under it
        // with long number root.INVELIM.
        long model = Fixtures.save("bcm_model", "number", "PTP_M" + System.nanoTime()).getLong("id");
        long catalog = Fixtures.save("bcm_papertemplatecatalog", "model", model, "number", "INVELIM", "name", "Elimination",
                "longnumber", "root.INVELIM").getLong("id");
        FormShowParameter p = Host.showParameter("PaperTemplatePlugin");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("KEY_MODEL_ID", model);
        p.setCustomParam("templatecatalog", catalog);
        p.setCustomParam("name", "Equity elimination");
        p.setCustomParam("number", number);
        // The group is the id of the first saved template, and the other templates point at it.
        p.setCustomParam("group", group);
        return Fixtures.child(p, Fixtures.openParent());
    }

    @Test
    void aTemplateWithSeveralVersionsKeepsItsNumberAndConfirmHandsBackTheChangedBaseInfo() {
        // Three templates numbered EQ01: the group's first row plus two rows saved with that group
        // id.
        long group = Fixtures.save("bcm_papertemplate", "number", "EQ01").getLong("id");
        Fixtures.save("bcm_papertemplate", "number", "EQ01", "group", group);
        Fixtures.save("bcm_papertemplate", "number", "EQ01", "group", group);
        BaseView view = open(group, "EQ01");
        assertFalse(view.getEnableStates().get("number"));
        assertEquals(1, ((Number) view.getModel().getValue("versionnumber")).intValue());

        Host.setValue(view, "name", "Equity elimination 2", -1);
        Host.invokeOperation(view, "confirm");
        @SuppressWarnings("unchecked")
        Map<String, Object> back = ObjectSerialUtil.deSerializedBytes((String) view.getReturnData());
        assertEquals("Equity elimination 2", back.get("name"));
        assertEquals("EQ01", back.get("number"));
    }

    @Test
    void anEliminationTemplateNumberWithOtherCharactersIsRefusedOnConfirm() {
        // The number contains a space; two templates are saved in this group.
        long group = Fixtures.save("bcm_papertemplate", "number", "EQ 01").getLong("id");
        Fixtures.save("bcm_papertemplate", "number", "EQ 01", "group", group);
        BaseView view = open(group, "EQ 01");
        // A missing enable state counts as enabled, so the assertion holds whether the plugin sets
        // the state or leaves it out.
        assertTrue(view.getEnableStates().getOrDefault("number", true));
        Host.setValue(view, "name", "Equity", -1);

        Host.invokeOperation(view, "confirm");
        // The refused confirm leaves no return data for the parent.
        assertNull(view.getReturnData());
        assertTrue(view.drainShown().stream().anyMatch(s -> s.contains("模板编码不可包含半角数字")));
    }
}
