/*
 * Checks the template order popup: a drop in its data panel followed by OK stores the shown order
 * as sequences. Types 0 and 1 are seeded in one catalog, with A in two versions and a type 2
 * template at sequence 9. The popup is opened as a child of a parent view and returns TRUE on OK.
 * The sequence helper reloads a template to read its stored sequence.
 */
package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class TemplateListOrderPopupPluginTest {
    private static int sequence(DynamicObject template) {
        return BusinessDataServiceHelper.loadSingle(template.getPkValue(), "bcm_templateentity").getInt("sequence");
    }

    @Test
    void droppingATemplateBeforeAnotherAndConfirmingStoresTheShownOrderForEveryVersion() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "TLO_M" + System.nanoTime());
        DynamicObject root = Fixtures.save("bcm_templatecatalog", "model", model, "number", "root", "name", "All", "parent", 0L,
                "catalogtype", "0");
        // Both versions of A share number A and sequence 1, so they take part in the order as one
        // entry.
        DynamicObject a1 = Fixtures.save("bcm_templateentity", "model", model, "number", "A", "name", "Assets", "templatetype", "0",
                "templatecatalog", root, "sequence", 1, "versionnumber", 1);
        DynamicObject a2 = Fixtures.save("bcm_templateentity", "model", model, "number", "A", "name", "Assets v2", "templatetype", "0",
                "templatecatalog", root, "sequence", 1, "versionnumber", 2);
        DynamicObject b = Fixtures.save("bcm_templateentity", "model", model, "number", "B", "name", "Balance", "templatetype", "1",
                "templatecatalog", root, "sequence", 2);
        DynamicObject c = Fixtures.save("bcm_templateentity", "model", model, "number", "C", "name", "Cash", "templatetype", "0",
                "templatecatalog", root, "sequence", 3);
        // The type 2 template at sequence 9 is expected to stay untouched by the reorder.
        DynamicObject paper = Fixtures.save("bcm_templateentity", "model", model, "number", "P", "name", "Paper", "templatetype", "2",
                "templatecatalog", root, "sequence", 9);
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("TemplateListOrderPopupPlugin");
        p.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        BaseView view = Fixtures.child(p, parent);
        // Each template shows in a field named sign_ plus its id, as "number | name"; A is keyed
        // and labelled by its newest version, v2.
        assertEquals("A | Assets v2", view.getModel().getValue("sign_" + a2.getString("id")));

        // The drop names the field of A and then the field of C; after it, the shown order is C,
        // A, B.
        Host.customEvent(view, "datapanel", "drop", "[\"sign_" + a2.getString("id") + "\",\"sign_" + c.getString("id") + "\"]");
        Host.click(view, "btnok");

        assertTrue(view.isClosed());
        assertEquals(Boolean.TRUE, Fixtures.parentOf(parent).returned);
        // Stored order: C is 1, both versions of A are 2, B is 3, and the type 2 template still
        // has 9.
        assertEquals(1, sequence(c));
        assertEquals(2, sequence(a1));
        assertEquals(2, sequence(a2));
        assertEquals(3, sequence(b));
        assertEquals(9, sequence(paper));
    }
}
