/*
 * Checks that the Lyv function setting form, opened with only a model id, turns a picked extension
 * model and field into a formula for its parent. The form is filled through the test host, confirm
 * is clicked, and the map returned to the parent is read back.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class LyvFunctionSettingPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    @Test
    void thePickedDataModelAndFieldComeBackAsTheFormula() {
        long model = Fixtures.save("bcm_model", "number", "LYV_M" + System.nanoTime()).getLong("id");
        long ext = Fixtures.save("bcm_extendsmodel", "model", model, "number", "EM1", "name", "Sales ext").getLong("id");
        long field = Fixtures.save("bcm_structofextend", "model", model, "number", "QTY", "name", "Quantity").getLong("id");
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("LyvFunctionSettingPlugin");
        p.setCustomParam("KEY_MODEL_ID", model);
        BaseView view = Fixtures.child(p, parent);

        // The extension model, the field and the display text are separate form values, so the
        // test sets all three as a user's pick would.
        Host.setValue(view, "extendmodel", ext, -1);
        Host.setValue(view, "extendfield", field, -1);
        Host.setValue(view, "modeltext", "Sales ext@Quantity", -1);
        Host.click(view, "confirm");

        assertTrue(view.isClosed());
        @SuppressWarnings("unchecked")
        Map<String, String> back = (Map<String, String>) Fixtures.parentOf(parent).returned;
        // The formula is built from the numbers of the picked model and field, EM1 and QTY, not
        // from their names.
        assertEquals("Lyv(\"EM1@QTY\")", back.get("formula"));
    }
}
