/*
 * Checks a merge confirm dialog: the merge choice is copied into the ec and pc choices, which stay
 * enabled for "1" and are disabled for "2". btn_ok closes the dialog and hands the parent a
 * confirmed MergeCondition built from the page's choice groups. btn_close hands back a condition
 * marked not confirmed. The form is registered once with the plugin, two buttons and seven combo
 * fields, and both tests open that same registration.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Button;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.formplugin.Fixtures;

class MergeOneConfirmPluginTest {
    /**
     * Form id registered in register and opened by both tests, directly or through showParameter.
     */
    static final String FORM = "test_mergeoneconfirm";

    /**
     * Runs once before either test, so the form is already registered when Host.open or
     * Host.showParameter looks it up; JUnit requires this method to be static.
     */
    @BeforeAll
    static void register() {
        FormSpec spec = new FormSpec(FORM).addPlugin(MergeOneConfirmPlugin.class.getName())
                .addControl("btn_ok", Button.class.getName()).addControl("btn_close", Button.class.getName());
        // Each choice group the tests set or read is declared as a combo field, so the model has a
        // value slot for every one of these keys.
        for (String f : new String[] {"mergeradiogroup", "ecradiogroup", "pcradiogroup", "chkradiogroup", "rightoffsetgroup",
                "commonpapergroup", "intrradiogroup"}) {
            spec.addField(f, "combo");
        }
        Host.register(spec);
    }

    @Test
    void mergeOptionIsCopiedToEcAndPcWhichStayEditableOnlyForOne() {
        BaseView view = Host.open(FORM);
        Host.setValue(view, "mergeradiogroup", "1", -1);
        assertEquals("1", view.getModel().getValue("ecradiogroup"));
        assertEquals("1", view.getModel().getValue("pcradiogroup"));
        assertTrue(view.getEnableStates().get("ecradiogroup"));
        // Switching to "2" still copies the value into ec and pc but disables both of them, so
        // they stay editable only while the merge choice is "1".
        Host.setValue(view, "mergeradiogroup", "2", -1);
        assertEquals("2", view.getModel().getValue("ecradiogroup"));
        assertEquals("2", view.getModel().getValue("pcradiogroup"));
        assertFalse(view.getEnableStates().get("ecradiogroup"));
        assertFalse(view.getEnableStates().get("pcradiogroup"));
    }

    @Test
    void okReturnsThePageChoicesAndCloseReturnsNotConfirmed() {
        BaseView parent = Fixtures.openParent();
        BaseView view = Fixtures.child(Host.showParameter(FORM), parent);
        // Worked mapping asserted below: merge "2" fills the merge, ec and pc conditions;
        // chkradiogroup "2" becomes the inter-check condition, intrradiogroup "2" the intr
        // elimination condition and rightoffsetgroup "1" the inv elimination condition.
        Host.setValue(view, "mergeradiogroup", "2", -1);
        Host.setValue(view, "chkradiogroup", "2", -1);
        Host.setValue(view, "intrradiogroup", "2", -1);
        Host.setValue(view, "rightoffsetgroup", "1", -1);
        Host.click(view, "btn_ok");
        assertTrue(view.isClosed());
        MergeCondition ok = (MergeCondition) Fixtures.parentOf(parent).returned;
        assertEquals(2, ok.getMergeCondition());
        assertEquals(2, ok.getEcRuleCondition());
        assertEquals(2, ok.getPcRuleCondition());
        assertEquals(2, ok.getInterCheckCondition());
        assertEquals(2, ok.getIntrElimCondition());
        assertEquals(1, ok.getInvElimCondition());
        assertTrue(ok.isConfirmed());

        // A fresh child is opened on the same parent and closed at once, replacing the parent's
        // returned value with an unconfirmed condition.
        Host.click(Fixtures.child(Host.showParameter(FORM), parent), "btn_close");
        assertFalse(((MergeCondition) Fixtures.parentOf(parent).returned).isConfirmed());
    }
}
