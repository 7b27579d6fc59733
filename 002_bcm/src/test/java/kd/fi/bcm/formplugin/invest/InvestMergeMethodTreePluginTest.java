/*
 * Checks deleting merge methods from the merge-method tree form. With no row chosen, the delete
 * button only shows a tip. A method referenced by a bcm_mergestructinfo row survives deletion with
 * a tip, and an unreferenced one is removed from storage and from the entry grid. The delete
 * helper clicks a row, presses the delete button, checks the single confirmation prompt and
 * answers Yes. Messages shown after the answer are left for the caller to drain and compare.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.formplugin.Fixtures;

class InvestMergeMethodTreePluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    private static void delete(BaseView view, int row) {
        ((EntryGrid) view.getControl("entryentity")).fireRowClick(row);
        Host.click(view, "btn_delmtehod");
        // drainShown hands back the messages shown since the last drain, so this list holds only
        // the confirmation raised by the button click.
        assertEquals(Collections.singletonList("confirm (YesNo, btn_delmtehod): 您确认删除该合并方法吗？"), view.drainShown());
        Host.answer(view, MessageBoxResult.Yes);
    }

    @Test
    void aMergeMethodInUseByTheMergeStructureIsKeptAndAnUnusedOneIsDeleted() {
        long model = Fixtures.save("bcm_model", "number", "IMM_M" + System.nanoTime()).getLong("id");
        DynamicObject used = Fixtures.save("bcm_mergemethod", "model", model, "number", "MM1", "name", "Full");
        DynamicObject unused = Fixtures.save("bcm_mergemethod", "model", model, "number", "MM2", "name", "Equity");
        // Only the first method, used, is referenced by a merge-structure row; this is what makes
        // its deletion refused.
        Fixtures.save("bcm_mergestructinfo", "model", model, "mergemethod", used);
        FormShowParameter p = Host.showParameter("InvestMergeMethodTreePlugin");
        p.setCustomParam("model", model);
        BaseView view = Host.open(p, null);
        // Rows load as MM1 then MM2, so row 0 is the used method and row 1 the unused one.
        assertEquals(Arrays.asList("MM1", "MM2"), Arrays.asList(view.getModel().getValue("number", 0), view.getModel().getValue("number", 1)));

        Host.click(view, "btn_delmtehod");
        assertEquals(Collections.singletonList("tip: 请选择一条记录。"), view.drainShown());
        delete(view, 0);
        assertEquals(Collections.singletonList("tip: 该方法已经被合并架构设置引用。"), view.drainShown());
        assertTrue(QueryServiceHelper.exists("bcm_mergemethod", new QFilter[] {new QFilter("id", "=", used.getPkValue())}));

        // The refused delete left both rows in place, so row 1 is still the unused method.
        delete(view, 1);
        assertEquals(Collections.singletonList("success: 删除成功。"), view.drainShown());
        assertFalse(QueryServiceHelper.exists("bcm_mergemethod", new QFilter[] {new QFilter("id", "=", unused.getPkValue())}));
        // Only the deleted row disappears from the grid, leaving MM1 as the only row.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("MM1", view.getModel().getValue("number", 0));
    }
}
