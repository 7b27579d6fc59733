/*
 * Opens the Pn function setting form with a four-argument formula. It checks that the first two
 * slots show the readable member names. It then clears one slot and checks the formula and name
 * that confirm sends back to the parent.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class PnFunctionSettingPluginTest {
    @Test
    void aGivenPeriodRangeFillsItsSlotsAndAClearedSlotGoesBackToItsDefaultOnConfirm() throws Exception {
        Fixtures.loadRegistry();
        long model = Fixtures.save("bcm_model", "number", "PN_M" + System.nanoTime()).getLong("id");
        Fixtures.save("bcm_extendsmodel", "model", model, "number", "EM1", "name", "Contracts");
        Fixtures.save("bcm_structofextend", "model", model, "number", "SY", "name", "Sign year");
        Fixtures.save("bcm_structofextend", "model", model, "number", "SM", "name", "Sign month");
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("PnFunctionSettingPlugin");
        p.setCustomParam("KEY_MODEL_ID", model);
        // The first two arguments are the member references EM1@SY and EM1@SM. The last two are
        // the period keywords currentYear and currentPeriod.
        p.setCustomParam("formula", "Pn(\"EM1@SY\",\"EM1@SM\",\"currentYear\",\"currentPeriod\")");
        BaseView view = Fixtures.child(p, parent);
        assertEquals("Contracts@Sign year", view.getModel().getValue("startyeartext"));
        assertEquals("Contracts@Sign month", view.getModel().getValue("startmonthtext"));
        // With a keyword as the third argument, no end-year model is filled in.
        assertEquals(null, view.getModel().getValue("endyearmodel"));

        // Clearing the start-month text makes confirm put startPeriod in that slot. The first slot
        // keeps EM1@SY, as the asserted formula shows.
        Host.setValue(view, "startmonthtext", "", -1);
        Host.click(view, "confirm");
        assertTrue(view.isClosed());
        @SuppressWarnings("unchecked")
        Map<String, String> back = (Map<String, String>) Fixtures.parentOf(parent).returned;
        assertEquals("Pn(\"EM1@SY\",\"startPeriod\",\"currentYear\",\"currentPeriod\")", back.get("formula"));
        // In the name, the member slot uses its readable text, and startPeriod and the two
        // keywords are shown as their display labels.
        assertEquals("Pn(Contracts@Sign year,年初期间—当前财年,当前期间)", back.get("name"));
    }
}
