/*
 * Builds a model with scenario, currency and two entity members, an integration scheme, and an RPA
 * scheme that refers to them, then opens the RPA execute parameter form with actionType man. The
 * test checks that the form takes the scenario and currency from the RPA scheme and joins the
 * entity names. It also checks that the fixed fields are hidden or locked, and that btnok without
 * a year throws while the form stays open.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ISRpaExecuteParamPluginTest {
    @Test
    void theExportParametersOfAnRpaSchemeShowItsFixedSettingsAndOkNeedsAYear() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "IRP_M" + System.nanoTime());
        DynamicObject scene = Fixtures.save("bcm_scenemembertree", "model", model, "number", "MRpt", "name", "Report");
        DynamicObject cny = Fixtures.save("bcm_currencymembertree", "model", model, "number", "CNY", "name", "Yuan");
        DynamicObject east = Fixtures.save("bcm_entitymembertree", "model", model, "number", "E01", "name", "East");
        DynamicObject west = Fixtures.save("bcm_entitymembertree", "model", model, "number", "E02", "name", "West");
        DynamicObject isScheme = Fixtures.save("bcm_isscheme", "model", model, "number", "IRP_S" + System.nanoTime());
        // reportdata is stored as the text 1 alongside the scenario and currency the form later
        // shows.
        DynamicObject rpa = Fixtures.save("bcm_isrpascheme", "model", model, "number", "IRP_R", "scheme", isScheme,
                "scenario", scene, "currency", cny, "reportdata", "1");
        // Each org row gets entityscope 10. The rows are added to the loaded object and then
        // stored with SaveServiceHelper, so they persist with the RPA scheme.
        for (DynamicObject org : new DynamicObject[] {east, west}) {
            DynamicObject row = rpa.getDynamicObjectCollection("entryentity").addNew();
            row.set("entity", org);
            row.set("entityscope", 10);
        }
        SaveServiceHelper.save(new DynamicObject[] {rpa});
        FormShowParameter p = Host.showParameter("ISRpaExecuteParamPlugin");
        p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        p.setCustomParam("rpaScheme", rpa.getLong("id"));
        p.setCustomParam("actionType", "man");
        BaseView view = Host.open(p, Fixtures.openParent());
        // The entity names are joined with a comma in row order, East then West.
        assertEquals("East,West", view.getModel().getValue("entity"));
        assertEquals(scene.getPkValue(), ((DynamicObject) view.getModel().getValue("scenario")).getPkValue());
        assertEquals(cny.getPkValue(), ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
        // The ignoresuccessorg and rpaschemef7 controls are hidden, and the scenario cannot be
        // edited.
        assertFalse(view.getVisibleStates().get("ignoresuccessorg"));
        assertFalse(view.getVisibleStates().get("rpaschemef7"));
        assertFalse(view.getEnableStates().get("scenario"));

        // No year was set, so confirming throws KDBizException instead of closing the form.
        assertThrows(KDBizException.class, () -> Host.click(view, "btnok"));
        assertFalse(view.isClosed());
    }
}
