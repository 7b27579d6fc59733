/*
 * Drives the new-template base info form (bcm_templateentity) as a child of a parent view and
 * checks what it sets up and what it hands back. The open helper passes the model id under two
 * keys and the catalog as a small JSON object. The first test checks the starting sequence and
 * catalog default, then checks that a name with a slash is refused and that the serialized
 * TemplateModel returned on confirm holds the entered and passed values. The second test checks
 * how the usage field drives the read-only box.
 */
package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;

class BCMTemplateEditPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
        // Seeded once for the whole class, before either test opens a form; both tests rely on
        // this record being present.
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
    }

    /** The base info of a new report template, opened as the template list opens it on a catalog of the model. */
    private static BaseView open(BaseView parent, DynamicObject model, DynamicObject catalog) {
        FormShowParameter p = Host.showParameter("bcm_templateentity");
        // The same model id goes in under both modelId and KEY_MODEL_ID.
        p.setCustomParam("modelId", model.getString("id"));
        p.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        // The catalog arrives as JSON with only its id and an empty name; the first test compares
        // the form's templatecatalog default with that id.
        p.setCustomParam("catalog", "{\"id\":\"" + catalog.getString("id") + "\",\"name\":\"\"}");
        return Fixtures.child(p, parent);
    }

    @Test
    void aNewTemplateFollowsTheLastOneAndANameWithAForbiddenCharacterIsRefusedBeforeItIsHandedBack() {
        // System.nanoTime makes the model number unique, so templates saved by other tests in the
        // same store never join this model.
        DynamicObject model = Fixtures.save("bcm_model", "number", "BTE_M" + System.nanoTime());
        DynamicObject catalog = Fixtures.save("bcm_templatecatalog", "model", model, "number", "C1", "name", "Monthly", "parent", 0L,
                "catalogtype", "0");
        Fixtures.save("bcm_templateentity", "model", model, "number", "A", "name", "Assets", "templatetype", "0", "sequence", 7);
        Fixtures.save("bcm_templateentity", "model", model, "number", "B", "name", "Bank", "templatetype", "0", "sequence", 4);
        BaseView parent = Fixtures.openParent();
        BaseView view = open(parent, model, catalog);
        // The model already holds sequences 7 and 4, so the new template follows the highest:
        // max(7, 4) + 1 = 8, not the count plus one, which would be 3.
        assertEquals(8, ((Number) view.getModel().getValue("sequence")).intValue());
        assertEquals(catalog.getLong("id"), ((DynamicObject) view.getModel().getValue("templatecatalog")).getLong("id"));

        Host.setValue(view, "number", "C", -1);
        Host.setValue(view, "name", "Cash/Bank", -1);
        // The name 'Cash/Bank' holds a slash, so confirm must refuse it before anything is
        // returned: the view stays open, the parent receives nothing and the message text is
        // shown.
        Host.invokeOperation(view, "confirm");
        assertFalse(view.isClosed());
        assertNull(Fixtures.parentOf(parent).returned);
        assertTrue(view.drainShown().stream().anyMatch(s -> s.contains("模板名称不能含有")));

        Host.setValue(view, "name", "Cash", -1);
        Host.invokeOperation(view, "confirm");
        assertTrue(view.isClosed());
        // The parent receives the template as a serialized string; deserializing it gives a
        // TemplateModel with the entered number and name and the passed model and catalog ids.
        TemplateModel back = ObjectSerialUtil.deSerializedBytes((String) Fixtures.parentOf(parent).returned);
        assertEquals("C", back.getNumber());
        assertEquals("Cash", back.getName());
        assertEquals(model.getLong("id"), back.getModelId());
        assertEquals(catalog.getLong("id"), back.getTemplateCatalog().getId());
        // Account reclass is never set by the test, so "6" is the value the form fills in by
        // itself for a new template.
        assertEquals("6", back.getAccountreclass());
    }

    @Test
    void aTemplateForQueryIsAlwaysReadOnlyAndAnotherUsageFreesAndClearsTheReadOnlyBox() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "BTU_M" + System.nanoTime());
        DynamicObject catalog = Fixtures.save("bcm_templatecatalog", "model", model, "number", "C1", "name", "Monthly", "parent", 0L,
                "catalogtype", "0");
        BaseView view = open(Fixtures.openParent(), model, catalog);
        // With no template yet in this model, the first sequence is 1.
        assertEquals(1, ((Number) view.getModel().getValue("sequence")).intValue());

        // Usage "2" forces isonlyread to true and disables the box, so the user cannot clear it.
        Host.setValue(view, "usage", "2", -1);
        assertEquals(true, view.getModel().getValue("isonlyread"));
        assertFalse(view.getEnableStates().get("isonlyread"));

        // Switching to usage "1" must undo both: the value goes back to false and the box is
        // enabled again.
        Host.setValue(view, "usage", "1", -1);
        assertEquals(false, view.getModel().getValue("isonlyread"));
        assertTrue(view.getEnableStates().get("isonlyread"));
    }
}
