/*
 * Tests the check formula list of a model by saving entity trees and formulas through Fixtures,
 * opening the list with the model id, clicking an org in treeview_entity and pressing toolbar
 * buttons. Enable, disable and delete act on the selected rows but change only formulas whose org
 * is the clicked org, and status reloads each record to confirm this. Another test shows the list
 * leaving out a group formula limited to the group itself. The last test enters a new formula in
 * the basic info page and saves it from the main page, finding those pages with newest.
 */
package kd.fi.bcm.formplugin.checkupchk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class CheckUpChkListPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    private static ListView open(DynamicObject model) {
        FormShowParameter p = Host.showParameter("CheckUpChkListPlugin");
        p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        return (ListView) Host.open(p, Fixtures.openParent());
    }

    /**
     * Reloads the stored record so the assertion sees what the operation wrote, not the test's own
     * copy.
     */
    private static String status(DynamicObject formula) {
        return BusinessDataServiceHelper.loadSingle(formula.getPkValue(), "bcm_chkformulasetting").getString("status");
    }

    @Test
    void anOrgEnablesAndDisablesOnlyTheFormulasItCreated() {
        // The nanosecond remainder gives each run a model number with up to six varying digits
        // after the prefix, and the entity numbers and long numbers are built from it.
        String u = "CUL" + System.nanoTime() % 1000000;
        DynamicObject model = Fixtures.save("bcm_model", "number", u, "name", "Check model");
        DynamicObject root = Fixtures.save("bcm_entitymembertree", "number", u + "_G", "name", "Group", "model", model,
                "longnumber", u + "_G", "dseq", 1);
        // The sub's long number is the group's number, then "!", then its own number.
        DynamicObject sub = Fixtures.save("bcm_entitymembertree", "number", u + "_S", "name", "Sub", "model", model, "parent", root,
                "longnumber", u + "_G!" + u + "_S", "dseq", 2);
        DynamicObject own = Fixtures.save("bcm_chkformulasetting", "number", "F1", "name", "Own", "model", model, "org", sub, "status", "1");
        DynamicObject foreign = Fixtures.save("bcm_chkformulasetting", "number", "F2", "name", "Group's", "model", model, "org", root,
                "status", "1");
        ListView list = open(model);
        // The first argument is the clicked node's parent, here the group, and the second is the
        // node itself; for the root the parent is passed empty.
        list.<TreeView>getControl("treeview_entity").fireTreeNodeClick(root.getString("id"), sub.getString("id"));
        // Discards messages from opening the list and clicking the node.
        list.drainShown();

        // The selection holds one formula created by the sub and one created by the group: disable
        // turns only the sub's status from "1" to "0" and reports partial success.
        list.getBillList().selectRows(new Object[] {own.getPkValue(), foreign.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_disable");
        assertTrue(list.drainShown().contains("tip: 部分操作成功，不是该组织创建的勾稽公式操作失败。"));
        assertEquals("0", status(own));
        assertEquals("1", status(foreign));

        // With only the group's formula selected, nothing changes and the whole operation is
        // reported as failed.
        list.getBillList().selectRows(new Object[] {foreign.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_disable");
        assertTrue(list.drainShown().contains("tip: 操作失败，所选勾稽公式不是该组织创建。"));
        assertEquals("1", status(foreign));

        list.getBillList().selectRows(new Object[] {own.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_enable");
        assertTrue(list.drainShown().contains("success: 启用成功。"));
        assertEquals("1", status(own));
    }

    @Test
    void anOrgDeletesItsFormulaWhenNoSchemeIsChosen() {
        String u = "CUD" + System.nanoTime() % 1000000;
        DynamicObject model = Fixtures.save("bcm_model", "number", u, "name", "Check model");
        DynamicObject root = Fixtures.save("bcm_entitymembertree", "number", u + "_G", "name", "Group", "model", model,
                "longnumber", u + "_G", "dseq", 1);
        DynamicObject own = Fixtures.save("bcm_chkformulasetting", "number", "F1", "name", "Own", "model", model, "org", root, "status", "1");
        ListView list = open(model);
        list.<TreeView>getControl("treeview_entity").fireTreeNodeClick("", root.getString("id"));
        list.drainShown();

        list.getBillList().selectRows(new Object[] {own.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_delete");
        // Delete first asks for confirmation; answering Yes lets it run, after which loading by id
        // returns null.
        Host.answer(list, MessageBoxResult.Yes);
        assertTrue(list.drainShown().contains("success: 删除成功。"));
        assertNull(BusinessDataServiceHelper.loadSingle(own.getPkValue(), "bcm_chkformulasetting"));
    }

    @Test
    void anOrgListsItsFormulasAndNotAGroupFormulaScopedToTheGroupItself() {
        String u = "CUS" + System.nanoTime() % 1000000;
        DynamicObject model = Fixtures.save("bcm_model", "number", u, "name", "Check model", "shownumber", u);
        Fixtures.save("bcm_cslscheme", "model", model, "number", "DefaultScheme", "name", "Default", "nodetype", "1");
        DynamicObject entity = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "shortnumber", "E",
                "membermodel", "bcm_entitymembertree");
        DynamicObject root = Fixtures.save("bcm_entitymembertree", "number", u + "_G", "name", "Group", "model", model,
                "longnumber", u + "_G", "dseq", 1);
        DynamicObject sub = Fixtures.save("bcm_entitymembertree", "number", u + "_S", "name", "Sub", "model", model, "parent", root,
                "longnumber", u + "_G!" + u + "_S", "dseq", 2, "isleaf", true);
        DynamicObject own = Fixtures.save("bcm_chkformulasetting", "number", "F1", "name", "Own", "model", model, "org", sub, "status", "1");
        // Built by hand rather than through Fixtures so that a memberrange entry, pointing at the
        // group member on the Entity dimension, can be added before the save.
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting");
        group.set("number", "G1");
        group.set("name", "Group itself");
        group.set("model", model);
        group.set("org", root);
        group.set("status", "1");
        DynamicObject range = group.getDynamicObjectCollection("memberrange").addNew();
        range.set("dimension", entity);
        range.set("memberid", root.getLong("id"));
        range.set("membbound", 10);
        range.set("membboundtype", "1");
        range.set("limittype", "1");
        SaveServiceHelper.save(new DynamicObject[] {group});
        ListView list = open(model);
        // With the sub clicked, only its own formula may appear; the group formula, whose org is
        // the group and whose range names the group, stays out.
        list.<TreeView>getControl("treeview_entity").fireTreeNodeClick(root.getString("id"), sub.getString("id"));
        Host.settle();
        List<Object> shown = new java.util.ArrayList<>();
        list.getBillList().getCurrentListAllRowCollection().forEach(r -> shown.add(r.getPrimaryKeyValue()));
        assertEquals(java.util.Collections.singletonList(own.getPkValue()), shown);
    }

    @Test
    void aNewFormulaIsEnteredInTheBasicInfoAndSavedFromTheFormulaPage() {
        String u = "CUN" + System.nanoTime() % 1000000;
        DynamicObject model = Fixtures.save("bcm_model", "number", u, "name", "Check model");
        // Registers the four dimensions the formula pages use, each with its first letter as short
        // number: "Account".substring(0, 1) gives "A", the prefix of A.CASH in the formula saved
        // below.
        for (String[] d : new String[][] {{"Entity", "bcm_entitymembertree"}, {"Scenario", "bcm_scenemembertree"},
            {"Process", "bcm_processmembertree"}, {"Account", "bcm_accountmembertree"}}) {
            Fixtures.save("bcm_dimension", "model", model, "number", d[0], "name", d[0], "shortnumber", d[0].substring(0, 1), "membermodel", d[1]);
        }
        Fixtures.save("bcm_scenemembertree", "number", "Scenario", "name", "Scenario", "model", model);
        Fixtures.save("bcm_processmembertree", "number", "ERpt", "name", "ERpt", "model", model, "storagetype", "2");
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "number", u + "_G", "name", "Group", "model", model, "longnumber", u + "_G",
                "dseq", 1);
        ListView list = open(model);
        Host.itemClick(list, "toolbarap", "bar_new");
        // bar_new opens the basic info page, whose org defaults to the model's only entity, the
        // group.
        BaseView info = newest("bcm_chkinfosubpage");
        assertEquals(org.getLong("id"), info.getModel().getDataEntity().getDynamicObject("org").getLong("id"));
        Host.setValue(info, "number", "F3", -1);
        Host.setValue(info, "name", "AssetsEqualLiabilities", -1);
        Host.setValue(info, "allowamount", 0, -1);
        Host.setValue(info, "chkeffecttype", "2", -1);
        Host.setValue(info, "untemp", false, -1);
        // Confirming the basic info opens the main page and its formula page; the formula text is
        // then fed to the formulasettingtext control as an updateText operation.
        Host.click(info, "btn_confirm");

        BaseView main = newest("bcm_checkedmainpage");
        newest("bcm_checkedformula").<CustomControl>getControl("formulasettingtext")
                .setData(new JSONObject().fluentPut("operate", "updateText").fluentPut("data", "V(\"A.CASH\")+100=100"));
        Host.itemClick(main, "toolbarap", "bar_save");
        Host.settle();
        List<String> shown = main.drainShown();
        assertTrue(shown.contains("success: 保存成功。"), shown.toString());
        assertEquals("AssetsEqualLiabilities", QueryServiceHelper.queryOne("bcm_chkformulasetting", "name",
                new QFilter("model", "=", model.getLong("id")).and("number", "=", "F3").toArray()).getString("name"));
        // Saving again must update the same record, so the model still holds exactly one formula.
        Host.itemClick(main, "toolbarap", "bar_save");
        Host.settle();
        assertEquals(1, QueryServiceHelper.query("bcm_chkformulasetting", "id", new QFilter("model", "=", model.getLong("id")).toArray()).size());
    }

    /**
     * Scans from the last view backwards, so when a form is open more than once the latest one
     * wins; an AssertionError fails the test when none matches.
     */
    private static BaseView newest(String formId) {
        List<BaseView> views = Host.views();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (formId.equals(views.get(i).getFormShowParameter().getFormId())) {
                return views.get(i);
            }
        }
        throw new AssertionError(formId + " not open");
    }
}
