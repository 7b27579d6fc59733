/*
 * Checks the tree-and-form editor for the entries of a sheet template. It covers how new entries
 * are numbered, that the root cannot be deleted, and that saving is refused while a row points at
 * a debit/credit item missing from the template layout. open builds a fresh model with an EOE
 * process member and a scenario, plus a bcm_papertemplate whose count equals the number of
 * entries, with one entry per given number, and then opens the editor. It stores model and
 * template in fields that the later steps of the same test read. focus returns the focused tree
 * node id kept in the page cache.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class InvsheetEntrySetPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Both are set by open, so each test must call open before reading them.
     */
    private DynamicObject model;
    private DynamicObject template;

    private BaseView open(String number, String... entries) {
        model = Fixtures.save("bcm_model", "number", number + System.nanoTime(), "name", "Invest");
        Fixtures.save("bcm_processmembertree", "model", model, "number", "EOE", "name", "Offset", "isleaf", true);
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", number + "_S", "name", "Actual");
        template = Fixtures.save("bcm_papertemplate", "model", model, "number", number, "name", "Equity", "status", "0",
                "count", entries.length);
        for (String entry : entries) {
            Fixtures.save("bcm_invsheetttplentrys", "model", model, "sheettemplate", template, "number", entry, "name", "Offset " + entry,
                    "adjustment", false);
        }
        FormShowParameter p = Host.showParameter("InvsheetEntrySetPlugin");
        p.setCustomParam("model", model.getLong("id"));
        p.setCustomParam("scenario", scenario.getLong("id"));
        p.setCustomParam("id", template.getLong("id"));
        p.setCustomParam("number", number);
        return Host.open(p, Fixtures.openParent());
    }

    private static String focus(BaseView view) {
        return view.getPageCache().get("focusnodeid");
    }

    @Test
    void aNewEntryIsNumberedAfterTheHighestSequenceAndMustBeSavedBeforeAnother() {
        // With IES001, IES004 and IESX, the first entry is shown on open, and the expected next
        // number IES005 is one past the highest numeric suffix 004; IESX does not raise it.
        BaseView view = open("IES", "IES001", "IES004", "IESX");
        assertEquals("IES001", view.getModel().getValue("number"));

        Host.itemClick(view, "toolbarap", "btn_addentry");
        // The new, unsaved entry takes the focus under the fixed node id asserted here and gets
        // number IES005.
        assertEquals("9999999999", focus(view));
        assertEquals("IES005", view.getModel().getValue("number"));
        view.drainShown();
        // A second add before saving only shows a toast asking to save first, and the pending
        // number stays IES005.
        Host.itemClick(view, "toolbarap", "btn_addentry");
        assertEquals(Collections.singletonList("confirm (Toast): 新增数据未保存，请先保存数据?"), view.drainShown());
        assertEquals("IES005", view.getModel().getValue("number"));
    }

    @Test
    void deletingAnEntryRecountsTheTemplateButTheRootCannotBeDeleted() {
        BaseView view = open("IED", "IED001", "IED002");
        TreeView tree = view.getControl("entrylisttree");
        // Node 0 is the root; deleting it must be refused with a tip.
        tree.fireTreeNodeClick("0", "0");
        view.drainShown();
        Host.itemClick(view, "toolbarap", "btn_delete");
        assertEquals(Collections.singletonList("tip: 根节点不允许删除或复制。"), view.drainShown());

        // Looks up IED002's id by number and model so the tree click can target that node.
        Object second = QueryServiceHelper.queryOne("bcm_invsheetttplentrys", "id",
                new kd.bos.orm.query.QFilter("number", "=", "IED002").and("model", "=", model.getLong("id")).toArray()).get("id");
        tree.fireTreeNodeClick("0", String.valueOf(second));
        assertEquals("IED002", view.getModel().getValue("number"));
        Host.itemClick(view, "toolbarap", "btn_delete");
        // The delete asks for confirmation first; answering Yes deletes IED002, lowers the
        // template count from 2 to 1 and moves the form back to IED001.
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals(Arrays.asList("confirm (YesNo, btn_delete_confirm): 是否确认删除分录数据?", "success: 删除成功。"), view.drainShown());
        assertFalse(QueryServiceHelper.exists("bcm_invsheetttplentrys", second));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(template.getPkValue(), "bcm_papertemplate").getInt("count"));
        assertEquals("IED001", view.getModel().getValue("number"));
    }

    @Test
    void anEntryCannotBeSavedWhileARowUsesADebitCreditItemTheTemplateLayoutNoLongerHas() {
        BaseView view = open("IEV", "IEV001");
        DynamicObject item = Fixtures.save("bcm_structofextend", "model", model, "number", "IEV_X", "name", "Investment cost");
        Object entry = QueryServiceHelper.queryOne("bcm_invsheetttplentrys", "id",
                new kd.bos.orm.query.QFilter("number", "=", "IEV001").and("model", "=", model.getLong("id")).toArray()).get("id");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(entry, "bcm_invsheetttplentrys");
        // Adds row 1 whose ruleexpr holds item's id and saves it directly to storage; the refresh
        // then loads it into the form's grid.
        DynamicObject row = stored.getDynamicObjectCollection("invelimtplentry").addNew();
        row.set("seq", 1);
        row.set("ruleexpr", item.getString("id"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {stored});
        Host.itemClick(view, "toolbarap", "btn_refresh");
        assertEquals(1, view.getModel().getEntryRowCount("invelimtplentry"));
        view.drainShown();

        Host.setValue(view, "name", "Offset renamed", -1);
        Host.invokeOperation(view, "save");
        // item is not yet in the template's bcm_invsheetacclayout, so the save is refused for row
        // 1 and the stored name stays Offset IEV001.
        assertEquals(Collections.singletonList("error: 第[1]分录行借贷配置项可能已经被删除，请刷新并重新选择。"), view.drainShown());
        assertEquals("Offset IEV001", BusinessDataServiceHelper.loadSingle(entry, "bcm_invsheetttplentrys").getString("name"));

        // Linking item to the template layout lets the same save go through with the new name.
        Fixtures.save("bcm_invsheetacclayout", "template", template, "extdimid", item);
        Host.invokeOperation(view, "save");
        assertEquals("Offset renamed", BusinessDataServiceHelper.loadSingle(entry, "bcm_invsheetttplentrys").getString("name"));
    }
}
