/*
 * Tests the view-scheme list's enable, disable and delete buttons for views, and its category
 * delete button, checking both stored state and the messages shown. The helpers share one setup
 * path. model saves a model with a permission entry for the current user. scheme saves a view
 * under the category "CSL_G" and creates that category on first use. open scopes the list to the
 * model and clicks that category. Because open reads the category through group, each test saves
 * at least one view before it calls open.
 */
package kd.fi.bcm.formplugin.cslscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class CslSchemeListPluginTest {
    private static DynamicObject model(String number) {
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", number, "reporttype", "1");
        // Here the permission record is built in memory, so its entry row exists before the single
        // save.
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        admin.set("model", model);
        admin.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {admin});
        return model;
    }

    /**
     * Returns null while the model has no "CSL_G" category yet; scheme depends on that null to
     * create the category only once per model.
     */
    private static DynamicObject group(DynamicObject model) {
        return QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("model", "=", model.getPkValue())
                .and("number", "=", "CSL_G").toArray());
    }

    /**
     * Every view is saved with nodetype "1" under the shared category. For example, scheme(model,
     * "CSL_L", false, true) stores longnumber "CSL_G.CSL_L" with isenable false and islegalorgview
     * true.
     */
    private static DynamicObject scheme(DynamicObject model, String number, boolean enabled, boolean legal) {
        DynamicObject group = group(model);
        if (group == null) {
            group = Fixtures.save("bcm_cslscheme", "model", model, "number", "CSL_G", "name", "Views", "nodetype", "0", "longnumber", "CSL_G");
        }
        return Fixtures.save("bcm_cslscheme", "model", model, "number", number, "name", number, "nodetype", "1",
                "parent", group.getLong("id"), "longnumber", "CSL_G." + number, "isenable", enabled, "islegalorgview", legal);
    }

    /**
     * Reloads the record from the store, because the object passed in still holds the value it was
     * saved with, not what the plugin wrote later.
     */
    private static boolean enabled(DynamicObject scheme) {
        return BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "bcm_cslscheme").getBoolean("isenable");
    }

    private static ListView open(DynamicObject model) throws Exception {
        Fixtures.loadRegistry();
        ListView list = (ListView) Host.open("CslSchemeListPlugin");
        Host.setValue(list, "model", model.getPkValue(), -1);
        ((TreeView) list.getControl("templatecatalog")).fireTreeNodeClick(null, group(model).getString("id"));
        // The returned messages are discarded here so that each later check only looks at messages
        // raised by the action under test.
        list.drainShown();
        return list;
    }

    @Test
    void aViewIsEnabledAtOnceWhenItsOrgsAreAuditedAndOtherwiseFromTheDateTheUserConfirms() throws Exception {
        DynamicObject model = model("CSL_M" + System.nanoTime());
        // The legal view's org is saved with status "C", while the other view's org below is saved
        // with status "A"; the enable path differs between the two.
        DynamicObject legal = scheme(model, "CSL_L", false, true);
        Fixtures.save("bcm_entitymembertree", "model", model, "number", "CSL_LO", "cslscheme", legal, "status", "C");
        DynamicObject other = scheme(model, "CSL_O", false, false);
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "CSL_OO", "cslscheme", other, "status", "A");
        ListView list = open(model);

        list.getBillList().selectRows(new Object[] {legal.getPkValue()});
        Host.itemClick(list, "toolbarap", "btn_enable");
        assertTrue(enabled(legal));
        assertTrue(list.drainShown().contains("success: 启用成功。"));
        // Enabling the same view a second time does not change it and only shows a tip that an
        // enabled org view already exists.
        list.getBillList().selectRows(new Object[] {legal.getPkValue()});
        Host.itemClick(list, "toolbarap", "btn_enable");
        assertTrue(list.drainShown().contains("tip: 存在已经启用的组织视图"));

        list.getBillList().selectRows(new Object[] {other.getPkValue()});
        Host.itemClick(list, "toolbarap", "btn_enable");
        // For a view whose org has status "A", the flag stays off after the click, and a date form
        // is opened instead.
        assertFalse(enabled(other));
        BaseView dateForm = Host.views().stream().filter(v -> "bcm_cslschemesetdate".equals(v.getFormId())).reduce((a, b) -> b).get();
        Date from = new Date(1577836800000L);
        // Returning a date and closing the form completes the enable: the org is then expected to
        // have status "C" with modifytime set to that date.
        dateForm.returnDataToParent(from);
        Host.close(dateForm);
        assertTrue(enabled(other));
        DynamicObject audited = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bcm_entitymembertree");
        assertEquals("C", audited.getString("status"));
        assertEquals(from, audited.getDate("modifytime"));

        // Both views are selected together, so one disable click has to clear the flag on each of
        // them.
        list.getBillList().selectRows(new Object[] {legal.getPkValue(), other.getPkValue()});
        Host.itemClick(list, "toolbarap", "btn_disable");
        assertFalse(enabled(legal));
        assertFalse(enabled(other));
        assertTrue(list.drainShown().contains("success: 禁用成功。"));
    }

    @Test
    void onlyADisabledViewOfOwnMakingIsDeletedAndOnlyAfterTheUserConfirms() throws Exception {
        DynamicObject model = model("CSL_D" + System.nanoTime());
        // A view numbered "DefaultScheme" is refused on delete even though it is disabled.
        DynamicObject preset = scheme(model, "DefaultScheme", false, true);
        DynamicObject on = scheme(model, "CSL_ON", true, false);
        DynamicObject off = scheme(model, "CSL_OFF", false, false);
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "CSL_DO", "cslscheme", off, "status", "C");
        ListView list = open(model);

        list.getBillList().selectRows(new Object[] {preset.getPkValue()});
        Host.itemClick(list, "toolbarap", "btn_del");
        assertTrue(list.drainShown().contains("tip: 系统预置默认组织视图不可删除。"));
        list.getBillList().selectRows(new Object[] {on.getPkValue()});
        Host.itemClick(list, "toolbarap", "btn_del");
        assertTrue(list.drainShown().contains("tip: 组织视图启用状态无法删除。"));

        list.getBillList().selectRows(new Object[] {off.getPkValue()});
        Host.itemClick(list, "toolbarap", "btn_del");
        assertTrue(list.drainShown().stream().anyMatch(s -> s.contains("将删除组织视图下所有成员，是否继续删除？")));
        // Cancel leaves the view in place; the button is clicked again because the first request
        // ends with the answer.
        Host.answer(list, MessageBoxResult.Cancel);
        assertTrue(QueryServiceHelper.exists("bcm_cslscheme", off.getPkValue()));
        Host.itemClick(list, "toolbarap", "btn_del");
        Host.answer(list, MessageBoxResult.Yes);
        assertFalse(QueryServiceHelper.exists("bcm_cslscheme", off.getPkValue()));
        // Answering Yes also removes the org member saved under the deleted view, while the
        // enabled view is kept.
        assertFalse(QueryServiceHelper.exists("bcm_entitymembertree", org.getPkValue()));
        assertTrue(QueryServiceHelper.exists("bcm_cslscheme", on.getPkValue()));
        assertTrue(list.drainShown().contains("success: 删除成功。"));
    }

    @Test
    void onlyACategoryWithNoViewBelowItIsDeletedTogetherWithItsSubcategories() throws Exception {
        DynamicObject model = model("CSL_C" + System.nanoTime());
        DynamicObject view = scheme(model, "CSL_V", false, false);
        // The id of "CSL_G", the category that scheme created and that holds CSL_V.
        long usedId = group(model).getLong("id");
        DynamicObject empty = Fixtures.save("bcm_cslscheme", "model", model, "number", "CSL_E", "name", "Empty", "nodetype", "0", "longnumber", "CSL_E");
        DynamicObject sub = Fixtures.save("bcm_cslscheme", "model", model, "number", "CSL_ES", "name", "Sub", "nodetype", "0",
                "parent", empty.getLong("id"), "longnumber", "CSL_E.CSL_ES");
        ListView list = open(model);
        TreeView tree = (TreeView) list.getControl("templatecatalog");

        // Node id "0" is the tree's root, which can never be deleted.
        tree.fireTreeNodeClick(null, "0");
        Host.click(list, "btn_delgroup");
        assertTrue(list.drainShown().contains("tip: 组织视图分类根节点不允许删除。"));
        tree.fireTreeNodeClick(null, String.valueOf(usedId));
        Host.click(list, "btn_delgroup");
        assertTrue(list.drainShown().contains("tip: 分类下存在组织视图，不允许删除。"));
        assertTrue(QueryServiceHelper.exists("bcm_cslscheme", usedId));

        tree.fireTreeNodeClick(null, empty.getString("id"));
        Host.click(list, "btn_delgroup");
        assertTrue(list.drainShown().contains("success: 删除成功。"));
        assertFalse(QueryServiceHelper.exists("bcm_cslscheme", empty.getPkValue()));
        // Deleting the empty category also removes its subcategory CSL_ES, which is linked by
        // parent id.
        assertFalse(QueryServiceHelper.exists("bcm_cslscheme", sub.getPkValue()));
        assertTrue(QueryServiceHelper.exists("bcm_cslscheme", view.getPkValue()));
    }
}
