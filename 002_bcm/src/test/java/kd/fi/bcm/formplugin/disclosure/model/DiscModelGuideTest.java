/*
 * Walks the disclosure model guide that the model list's add new opens. openGuide first grants the
 * current user a permission row on a given model, then opens the list under app fidm, clicks add
 * new and returns the newest view. One test picks a consolidation model in two guide steps and
 * checks the disclosure model that gets stored. The other checks that the budget model list still
 * shows only the permitted model when it is refreshed in a fresh request.
 */
package kd.fi.bcm.formplugin.disclosure.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DiscModelGuideTest {
    @BeforeAll
    static void registry() throws Exception {
        // The registry is loaded once for all tests, and each test clears ThreadCache itself.
        Fixtures.loadRegistry();
    }

    /** The model guide opened by the disclosure model list's add new, once the current user may use the model (a row of permEntity). */
    private static BaseView openGuide(String permEntity, DynamicObject model) {
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject(permEntity);
        perm.set("model", model);
        // A single entry names the current user, and the permission row is saved before the list
        // opens.
        perm.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {perm});
        FormShowParameter p = Host.showParameter("DiscModelListPlugin");
        p.setAppId("fidm");
        BaseView list = Host.open(p, null);
        Host.itemClick(list, "toolbarap", "btn_addnew");
        List<BaseView> open = Host.views();
        return open.get(open.size() - 1);
    }

    @Test
    void theGuideMakesADisclosureModelOfAConsolidationModelTheUserMayManage() throws Exception {
        ThreadCache.clear();
        DynamicObject cm = Fixtures.save("bcm_model", "number", "DMG_CM", "shownumber", "DMG_CM", "name", "Guide group", "reporttype", "1");
        BaseView guide = openGuide("bcm_modelperm", cm);
        assertEquals("fidm_modelguide", guide.getFormShowParameter().getFormId());

        Host.setValue(guide, "existmodel", "1", -1);
        Host.setValue(guide, "modelfrom", "1", -1);
        // The first next shows the model list, the selection is made in billlistap1, and the
        // second next creates the disclosure model.
        Host.click(guide, "btnnext");
        ((BillList) guide.getControl("billlistap1")).selectRows(new Object[] {cm.getPkValue()});
        Host.click(guide, "btnnext");

        // The new disclosure model shares the consolidation model's primary key. It copies the
        // number, gets modeltype "1" and refers back to the model through its model field.
        DynamicObject dm = BusinessDataServiceHelper.loadSingle(cm.getPkValue(), "fidm_model");
        assertEquals("DMG_CM", dm.getString("number"));
        assertEquals("1", dm.getString("modeltype"));
        assertEquals(cm.getLong("id"), dm.getLong("model"));
    }

    /** The budget models' list (existmodel 2) read again in a later request still lists only the models the user may use. */
    @Test
    void theBudgetModelsListedAgainInALaterRequestAreStillOnlyTheUsersOwn() throws Exception {
        ThreadCache.clear();
        DynamicObject mine = Fixtures.save("epm_model", "number", "DMG_EB1", "shownumber", "DMG_EB1", "name", "Budget", "reporttype", "7");
        // DMG_EB2 gets no permission row, so it must not appear in the list.
        Fixtures.save("epm_model", "number", "DMG_EB2", "shownumber", "DMG_EB2", "name", "Other budget", "reporttype", "7");
        BaseView guide = openGuide("epm_modelperm", mine);

        Host.setValue(guide, "existmodel", "2", -1);
        BillList models = guide.getControl("billlistap2");
        // The cache is cleared and the refresh is run inside a request, so the list rereads
        // permissions instead of reusing values cached when the guide opened.
        ThreadCache.clear();
        Host.inRequest(guide, models::refresh);
        assertEquals(1, models.getCurrentListAllRowCollection().size());
        assertEquals(mine.getPkValue(), models.getCurrentListAllRowCollection().get(0).getPrimaryKeyValue());
    }
}
