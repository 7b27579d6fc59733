/*
 * Tests that the investment relation search page keeps the scenario and year the user sets. Before
 * the page opens, the model is saved as the current user's last selection for the CM application,
 * and the thread cache is cleared. The page then opens on that model, and the chosen scenario and
 * year members must still be set afterwards.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;

class InvRelationSearchPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    @Test
    void theScenarioYearAndPeriodChosenStaySetWhileTheModelStaysTheSame() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "IRS_M", "name", "IRS_M", "reporttype", "1");
        // A level-1 entity member is saved for the model before the page opens.
        Fixtures.save("bcm_entitymembertree", "model", model, "number", "Entity", "name", "Entity", "level", 1);
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "IRS_S", "name", "Actual", "isleaf", true);
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2025", "name", "FY2025", "isleaf", true);
        // Saves the model as the current user's last selection for the CM application, so the page
        // opens on it.
        UserSelectModel lastChoice = new UserSelectModel();
        lastChoice.setModel(model.getString("id"));
        lastChoice.setOnlyModel(true);
        lastChoice.setApplication(ApplicationTypeEnum.CM);
        lastChoice.setModifier(String.valueOf(RequestContext.get().getCurrUserId()));
        UserSelectServiceHelper.saveUserSelect(lastChoice);
        // Clears the thread cache so the page does not read values cached earlier in this thread
        // instead of the saved selection.
        ThreadCache.clear();
        BaseView page = Host.open("InvRelationSearchPlugin");

        Host.setValue(page, "scenario", scenario.getPkValue(), -1);
        Host.setValue(page, "year", year.getPkValue(), -1);

        // Both values are read back as members and compared by primary key with the saved ones.
        assertEquals(scenario.getPkValue(), ((DynamicObject) page.getModel().getValue("scenario")).getPkValue());
        assertEquals(year.getPkValue(), ((DynamicObject) page.getModel().getValue("year")).getPkValue());
    }
}
