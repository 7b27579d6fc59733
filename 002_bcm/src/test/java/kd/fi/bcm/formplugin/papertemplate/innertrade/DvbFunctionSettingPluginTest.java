/*
 * Opens the Dvb function setting dialog as a child, with a model and a formula that names two
 * extend members by number. Both text fields show those members by display name. Confirming with
 * the depended member cleared keeps the dialog open and shows a tip. Restoring the member lets
 * confirm close the dialog and return the formula together with a readable name.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class DvbFunctionSettingPluginTest {
    @Test
    void confirmNeedsTheDependedMemberTooAndReturnsBothMembersOfTheGivenFormula() throws Exception {
        Fixtures.loadRegistry();
        long model = Fixtures.save("bcm_model", "number", "DVB_M" + System.nanoTime()).getLong("id");
        // Extend model EM1, "Contracts", with struct members AMT and RATE; the formula refers to
        // them as EM1@AMT and EM1@RATE.
        Fixtures.save("bcm_extendsmodel", "model", model, "number", "EM1", "name", "Contracts");
        Fixtures.save("bcm_structofextend", "model", model, "number", "AMT", "name", "Amount");
        Fixtures.save("bcm_structofextend", "model", model, "number", "RATE", "name", "Rate");
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("DvbFunctionSettingPlugin");
        p.setCustomParam("KEY_MODEL_ID", model);
        p.setCustomParam("formula", "Dvb(\"EM1@AMT\",\"EM1@RATE\")");
        BaseView view = Fixtures.child(p, parent);
        // Number pairs in the formula are shown as name pairs: EM1@AMT becomes "Contracts@Amount".
        assertEquals("Contracts@Amount", view.getModel().getValue("modeltext"));
        assertEquals("Contracts@Rate", view.getModel().getValue("bymodeltext"));

        // Clearing the depended member makes confirm refuse with its tip.
        Host.setValue(view, "bymodeltext", "", -1);
        Host.click(view, "confirm");
        assertFalse(view.isClosed());
        assertTrue(view.drainShown().contains("tip: 请设置“依赖的拓展维成员”。"));

        Host.setValue(view, "bymodeltext", "Contracts@Rate", -1);
        Host.click(view, "confirm");
        assertTrue(view.isClosed());
        @SuppressWarnings("unchecked")
        Map<String, String> back = (Map<String, String>) Fixtures.parentOf(parent).returned;
        assertEquals("Dvb(\"EM1@AMT\",\"EM1@RATE\")", back.get("formula"));
        assertEquals("Dvb(Contracts@Amount,Contracts@Rate)", back.get("name"));
    }
}
