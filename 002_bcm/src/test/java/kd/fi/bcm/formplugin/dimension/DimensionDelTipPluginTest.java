/*
 * Tests the delete button of the dimension member list. The list is opened for a model and the
 * dimension node is clicked; deleting the selected member then opens a tip form. In the first
 * test, cancel on the tip keeps the member and OK deletes it. In the second, the member is used on
 * a template row. OK on the operation tip then opens a quote report naming the template, and the
 * member stays stored.
 */
package kd.fi.bcm.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DimensionDelTipPluginTest {
    @Test
    void aMemberIsDeletedOnlyWhenItsDeleteTipIsConfirmed() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "DDT_M", "shownumber", "DDT_M", "name", "Tip model");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Scenario", "name", "Scenario", "issysdimension", true,
                "membermodel", "bcm_scenemembertree", "dseq", 1);
        // The root sits at level 1 and the child at level 2; the child's longnumber joins the root
        // and member numbers with "!".
        DynamicObject root = Fixtures.save("bcm_scenemembertree", "model", model, "dimension", dim, "number", "Scenario", "name", "Scenario",
                "longnumber", "Scenario", "level", 1, "isleaf", false, "dseq", 0, "storagetype", "2");
        DynamicObject budget = Fixtures.save("bcm_scenemembertree", "model", model, "dimension", dim, "number", "DDT_B", "name", "Budget",
                "longnumber", "Scenario!DDT_B", "parent", root, "level", 2, "isleaf", true, "dseq", 1, "storagetype", "2");
        FormShowParameter p = Host.showParameter("DimensionDisplayList");
        p.setAppId("cm");
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        BaseView view = Host.open(p, null);
        ((TreeView) view.getControl("treeviewap")).fireTreeNodeClick(null, dim.getPkValue());

        // Cancel runs first, so the member still exists when the OK pass selects it again.
        for (String button : new String[] {"btncancel", "btnok"}) {
            ((TreeEntryGrid) view.getControl("treeentryentity")).selectRows(new int[] {1});
            Host.itemClick(view, "toolbarap", "baritemdel");
            // Open tips only, because the cancelled tip from the first pass is still among the
            // views.
            BaseView tip = Host.views().stream().filter(v -> "bcm_dimensiondeltip".equals(v.getFormShowParameter().getFormId()) && !v.isClosed())
                    .findFirst().get();
            assertEquals("DDT_B", tip.getModel().getEntryEntity("entryentity").get(0).getString("number"));
            Host.click(tip, button);
            assertTrue(tip.isClosed());
            // The member must exist after cancel and be gone after OK.
            assertEquals("btncancel".equals(button), QueryServiceHelper.exists("bcm_scenemembertree", budget.getPkValue()));
        }
        assertFalse(QueryServiceHelper.exists("bcm_scenemembertree", budget.getPkValue()));
    }

    /** A member a template uses on its rows: OK on the operation tip (bcm_dimensionoperation) opens the quote report (bcm_dimensionreport) naming the template. */
    @Test
    void okOnTheOperationTipOfAMemberATemplateUsesOpensTheQuoteReportNamingTheTemplate() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "DQR_M", "shownumber", "DQR_M", "name", "Quote model", "reporttype", "1");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "issysdimension", true,
                "membermodel", "bcm_accountmembertree", "dseq", 1);
        DynamicObject root = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "Account", "name", "Account",
                "longnumber", "Account", "level", 1, "isleaf", false, "dseq", 0, "storagetype", "2");
        DynamicObject stock = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "DQR_A3", "name", "Inventory",
                "longnumber", "Account!DQR_A3", "parent", root, "level", 2, "isleaf", true, "dseq", 1, "storagetype", "2");
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
        t.set("model", model);
        t.set("number", "DQR_T1");
        t.set("name", "Balance sheet");
        t.set("status", "1");
        // The template refers to the member through a nested entry: one areapositionentry row
        // holding one rowmembdetail row whose rowmembid is the member's id.
        t.getDynamicObjectCollection("areapositionentry").addNew().getDynamicObjectCollection("rowmembdetail").addNew().set("rowmembid", stock.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {t});
        FormShowParameter p = Host.showParameter("DimensionDisplayList");
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        BaseView view = Host.open(p, null);
        ((TreeView) view.getControl("treeviewap")).fireTreeNodeClick(null, dim.getPkValue());
        ((TreeEntryGrid) view.getControl("treeentryentity")).selectRows(new int[] {1});
        Host.itemClick(view, "toolbarap", "baritemdel");
        // The operation tip is the open "bcm_dimensionoperation" view; clicking its OK is what
        // opens the report.
        Host.click(Host.views().stream().filter(v -> "bcm_dimensionoperation".equals(v.getFormShowParameter().getFormId()) && !v.isClosed())
                .findFirst().get(), "btnok");
        BaseView report = Host.views().stream().filter(v -> "bcm_dimensionreport".equals(v.getFormShowParameter().getFormId())).findFirst().get();
        // The report's cells are read from the client actions recorded under
        // "invokeControlMethod", turned to text and searched for the template number.
        String cells = String.valueOf(((ClientViewProxy) report.getService(IClientViewProxy.class)).getActions().get("invokeControlMethod"));
        assertTrue(cells.contains("v=DQR_T1"), cells);
        // Opening the report leaves the member in place; no delete is done while a template still
        // uses it.
        assertTrue(QueryServiceHelper.exists("bcm_accountmembertree", stock.getPkValue()));
    }
}
