/*
 * Drives the Gev function setting form through the test host and checks what it hands back to its
 * stub parent. Each test opens the form as a child of that parent, passing a model id and,
 * optionally, a formula. It then clicks confirm and reads the map the parent received. That map
 * holds the formula under "formula" and a readable name under "name". A refused confirm leaves the
 * form open, returns nothing and shows a prompt.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class GevFunctionSettingPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Opens the form under the given parent, passing the model id and the formula as custom
     * parameters, so the form can resolve the formula against that model's data.
     */
    private static BaseView open(BaseView parent, long model, String formula) {
        FormShowParameter p = Host.showParameter("GevFunctionSettingPlugin");
        p.setCustomParam("KEY_MODEL_ID", model);
        p.setCustomParam("formula", formula);
        return Fixtures.child(p, parent);
    }

    private static long modelWithContractAmounts(String number) {
        // Appending System.nanoTime to the number keeps each model unique across runs. EM1 and AMT
        // are the numbers the formulas use, and "Contracts" and "Amount" are the names the form is
        // expected to show for them.
        long model = Fixtures.save("bcm_model", "number", number + System.nanoTime()).getLong("id");
        Fixtures.save("bcm_extendsmodel", "model", model, "number", "EM1", "name", "Contracts");
        Fixtures.save("bcm_structofextend", "model", model, "number", "AMT", "name", "Amount");
        return model;
    }

    @Test
    void aGivenFormulaFillsTheMemberAndConfirmReturnsTheFormulaRebuiltFromIt() {
        long model = modelWithContractAmounts("GEV_M");
        BaseView parent = Fixtures.openParent();
        BaseView view = open(parent, model, "Gev(\"EM1@AMT\")");
        // Loading the formula turns the member reference EM1@AMT into the names of the extension
        // model and the field, joined by @.
        assertEquals("Contracts@Amount", view.getModel().getValue("modeltext"));

        Host.click(view, "confirm");
        assertTrue(view.isClosed());
        @SuppressWarnings("unchecked")
        Map<String, String> back = (Map<String, String>) Fixtures.parentOf(parent).returned;
        assertEquals("Gev(\"EM1@AMT\")", back.get("formula"));
        // The returned name reuses the readable member text without quotes, while the formula
        // keeps the numbers in quotes.
        assertEquals("Gev(Contracts@Amount)", back.get("name"));
    }

    @Test
    void confirmWithoutAMemberIsRefusedAndTheFormStaysOpen() {
        // This model has no extension model or field, and no formula is passed, so the member
        // stays empty.
        long model = Fixtures.save("bcm_model", "number", "GEV_N" + System.nanoTime()).getLong("id");
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("GevFunctionSettingPlugin");
        p.setCustomParam("KEY_MODEL_ID", model);
        BaseView view = Fixtures.child(p, parent);

        Host.click(view, "confirm");
        assertFalse(view.isClosed());
        assertNull(Fixtures.parentOf(parent).returned);
        // The refusal shows a prompt asking for the data member.
        assertTrue(view.drainShown().stream().anyMatch(s -> s.contains("请设置“取数成员”。")));
    }

    @Test
    void confirmWithAModelButNoFieldIsRefusedAndTheFormStaysOpen() {
        long model = modelWithContractAmounts("GEV_F");
        BaseView parent = Fixtures.openParent();
        BaseView view = open(parent, model, "Gev(\"EM1@AMT\")");
        // Clearing the field but keeping the model part in the text shows that a model alone is
        // not enough to confirm.
        Host.setValue(view, "extendfield", null, -1);
        Host.setValue(view, "modeltext", "Contracts@", -1);

        Host.click(view, "confirm");
        assertFalse(view.isClosed());
        assertNull(Fixtures.parentOf(parent).returned);
        assertTrue(view.drainShown().stream().anyMatch(s -> s.contains("请设置“取数成员”。")));
    }
}
