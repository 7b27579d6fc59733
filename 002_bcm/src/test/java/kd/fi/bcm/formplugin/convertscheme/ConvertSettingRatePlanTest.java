/*
 * Tests the conversion setting page for a model the current user administers. The helper model
 * builds such a model with a preset rate-plan org, and plan reads the number of the chosen rate
 * plan or null. The first test checks that the preset is picked on choosing the model. It then
 * saves another rate plan, a difference member and three radio choices, and reads them back on a
 * new page. The second test changes a choice, closes the page, answers yes to saving, and checks
 * that the refused save keeps the page open with a tip.
 */
package kd.fi.bcm.formplugin.convertscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ConvertSettingRatePlanTest {
    private static String plan(BaseView view) {
        DynamicObject plan = (DynamicObject) view.getModel().getValue("exchagerate");
        // Returns null when no rate plan is set, so a missing pick shows up as null rather than as
        // an exception.
        return plan == null ? null : plan.getString("number");
    }

    /** A model shown as shownumber that the current user administers, with the preset rate plan org RatePreset. */
    private static DynamicObject model(String shownumber) throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", shownumber + System.nanoTime(), "shownumber", shownumber, "reporttype", "1");
        // The permission record is saved first; an entry naming the current user in eusers is then
        // added and the record saved again.
        DynamicObject admin = Fixtures.save("bcm_modelperm", "model", model);
        admin.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {admin});
        // RatePreset is a leaf entity member marked isexchangerate; the tests expect the page to
        // pick it by default.
        Fixtures.save("bcm_entitymembertree", "model", model, "number", "RatePreset", "isexchangerate", true, "isleaf", true);
        return model;
    }

    @Test
    void theRatePlanIsPickedAmongTheRatePlanOrgsAndReadBackWithTheRateChoices() throws Exception {
        DynamicObject model = model("CSP_M");
        DynamicObject budget = Fixtures.save("bcm_entitymembertree", "model", model, "number", "CSP_RP", "isexchangerate", true,
                "isleaf", true);
        DynamicObject diff = Fixtures.save("bcm_audittrialmembertree", "model", model, "number", "CSP_DIFF", "isleaf", true);
        BaseView view = Host.open("ConvertSettingPlugin");
        Host.setValue(view, "model", model.getPkValue(), -1);
        // CSP_RP is also a rate-plan org in this model, yet the page still picks RatePreset when
        // the model is chosen.
        assertEquals("RatePreset", plan(view));

        Host.setValue(view, "exchagerate", budget.getPkValue(), -1);
        Host.setValue(view, "cvtdiffaudittrial", diff.getPkValue(), -1);
        // Value "0" needs a difference member. Without one, as in the closing test, saving is
        // refused; here cvtdiffaudittrial is set just before.
        Host.setValue(view, "radio_convertaudittrial", "0", -1);
        Host.setValue(view, "balance_radio", "1", -1);
        Host.setValue(view, "profitloss_radio", "2", -1);
        Host.setValue(view, "rights_radio", "3", -1);
        Host.itemClick(view, "toolbarap", "bar_save");
        Host.close(view);

        // A fresh page on the same model must load the saved values rather than the defaults.
        BaseView again = Host.open("ConvertSettingPlugin");
        Host.setValue(again, "model", model.getPkValue(), -1);
        assertEquals("CSP_RP", plan(again));
        assertEquals("CSP_DIFF", ((DynamicObject) again.getModel().getValue("cvtdiffaudittrial")).getString("number"));
        assertEquals("1 2 3", again.getModel().getValue("balance_radio") + " " + again.getModel().getValue("profitloss_radio") + " "
                + again.getModel().getValue("rights_radio"));
    }

    @Test
    void closingWithAChangeWhoseSaveIsRefusedKeepsThePageOpen() throws Exception {
        DynamicObject model = model("CSC_M");
        BaseView view = Host.open("ConvertSettingPlugin");
        Host.setValue(view, "model", model.getPkValue(), -1);
        Host.setValue(view, "radio_convertaudittrial", "0", -1);
        view.drainShown();

        Host.close(view);
        // Yes to the save prompt tries the save, which is refused for lacking a difference member,
        // so the page stays open.
        Host.answer(view, MessageBoxResult.Yes);

        assertTrue(view.drainShown().contains("tip: 请选择折算差成员。"));
        assertFalse(view.isClosed());
    }
}
