/*
 * Opens the model administrator form for a model, adds users through the user list it opens, and
 * runs save. The test checks two refusals: saving for a model the current user does not
 * administer, and saving with no administrator. It then checks a save that closes the form,
 * returns a message to the parent and stores the new administrator.
 */
package kd.fi.bcm.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ModelDistributeEditPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * The model id is passed as a string under "model".
     */
    private static BaseView open(BaseView parent, DynamicObject model) {
        FormShowParameter p = Host.showParameter("ModelDistributeEditPlugin");
        p.setCustomParam("model", model.getString("id"));
        return Fixtures.child(p, parent);
    }

    /**
     * Clicks adduser, takes the newest open view as the user list, selects pk there and returns
     * the selection to the form.
     */
    private static void pickUser(BaseView view, Object pk) {
        Host.itemClick(view, "advcontoolbarap", "adduser");
        List<BaseView> open = Host.views();
        ListView list = (ListView) open.get(open.size() - 1);
        list.getBillList().selectRows(new Object[] {pk});
        Host.returnSelection(list);
    }

    @Test
    void onlyAnAdministratorOfTheModelAssignsItsAdministratorsAndNeverNone() {
        // The current user must exist as a bos_user record so it can be written into the model's
        // permission entry below.
        Long me = Long.valueOf(RequestContext.get().getUserId());
        if (BusinessDataServiceHelper.loadSingle(me, "bos_user") == null) {
            Fixtures.save("bos_user", "id", me, "name", "MDE me");
        }
        DynamicObject amy = Fixtures.save("bos_user", "name", "MDE Amy");
        DynamicObject mine = Fixtures.save("bcm_model", "number", "MDE_M1", "name", "MDE mine", "reporttype", "1");
        DynamicObject other = Fixtures.save("bcm_model", "number", "MDE_M2", "name", "MDE other", "reporttype", "1");
        // Only mine gets a permission row naming the current user, so that user administers mine
        // but not other.
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        perm.set("model", mine);
        DynamicObject row = perm.getDynamicObjectCollection("modelpermentry").addNew();
        row.set("etype", "bos_user");
        row.set("eusers", BusinessDataServiceHelper.loadSingle(me, "bos_user"));
        SaveServiceHelper.save(new DynamicObject[] {perm});
        BaseView parent = Fixtures.openParent();

        BaseView view = open(parent, other);
        pickUser(view, amy.getPkValue());
        Host.invokeOperation(view, "save");
        // The refusal names the model, MDE other, whose administrators the current user may not
        // set.
        assertTrue(view.drainShown().contains("tip: 当前用户不是MDE other的体系管理员，不可指定该体系的管理员。"));
        assertFalse(view.isClosed());

        view = open(parent, mine);
        // The form for mine starts with no rows, as the later count of 1 after picking Amy shows,
        // so this save has no administrator and is refused.
        Host.invokeOperation(view, "save");
        assertTrue(view.drainShown().contains("tip: 不能移除所有权限。"));
        assertFalse(view.isClosed());

        pickUser(view, amy.getPkValue());
        // Picking the same user twice still leaves one row.
        pickUser(view, amy.getPkValue());
        assertEquals(1, view.getModel().getEntryRowCount("modelpermentry"));
        Host.invokeOperation(view, "save");
        assertTrue(view.isClosed());
        // On success, the parent receives a LocaleString message, and the stored permission entry
        // of mine now includes Amy.
        assertEquals("分配完成。", ((LocaleString) Fixtures.parentOf(parent).returned).getLocaleValue());
        assertTrue(QueryServiceHelper.query("bcm_modelperm", "modelpermentry.eusers as user", new QFilter("model", "=", mine.getPkValue()).toArray())
                .stream().anyMatch(r -> r.getLong("user") == amy.getLong("id")));
    }
}
