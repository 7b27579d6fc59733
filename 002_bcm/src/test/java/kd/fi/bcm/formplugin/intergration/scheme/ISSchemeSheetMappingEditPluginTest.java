/*
 * Opens the sheet mapping editor for a scheme with two stored mappings and an Excel import listing
 * the sheets Notes and Balance. The grid merges the listed sheets with the stored rows. btnok
 * validates the templated rows before replacing the scheme's mappings: a templated row without
 * page dimensions gets a tip, and a template used by two rows throws without touching storage.
 * Once every row is valid, btnok closes the page and the stored mappings follow the grid's order.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ISSchemeSheetMappingEditPluginTest {
    @Test
    void theAttachmentsSheetsMeetTheStoredMappingsAndOkReplacesThemOnceEachTemplatedRowHasItsPageDimensions() throws Exception {
        Fixtures.loadRegistry();
        long scheme = Fixtures.save("bcm_isscheme", "number", "SSME" + System.nanoTime(), "name", "Ledger").getLong("id");
        DynamicObject balanceTpl = Fixtures.save("bcm_templateentity", "number", "SSME_B", "name", "Balance sheet", "templatetype", "0");
        DynamicObject notesTpl = Fixtures.save("bcm_templateentity", "number", "SSME_N", "name", "Notes", "templatetype", "0");
        // Balance is a stored, effective mapping with a template and page dimension P1.
        long balance = Fixtures.save("bcm_issheetmapping", "scheme", scheme, "seqnum", 1, "sheetname", "Balance", "template", balanceTpl,
                "mappingstatus", "1", "pagedim", "P1", "effectstatus", "1").getLong("id");
        // Old is an older mapping whose sheet is not in the import list. It has no template and
        // effect status 0.
        Fixtures.save("bcm_issheetmapping", "scheme", scheme, "seqnum", 2, "sheetname", "Old", "effectstatus", "0");
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("ISSchemeSheetMappingEditPlugin");
        // The scheme id is passed as a string here.
        p.setCustomParam("scheme", String.valueOf(scheme));
        p.setCustomParam("sheetNameList", Arrays.asList("Notes", "Balance"));
        p.setCustomParam("isExcelImport", true);
        BaseView view = Fixtures.child(p, parent);
        assertEquals(3, view.getModel().getEntryRowCount("sheetmapping"));
        // The expected order puts the new sheet Notes first, then the stored Old, then Balance.
        // The status column reads 0, 1 and 2 for these rows.
        assertEquals(Arrays.asList("Notes 0", "Old 1", "Balance 2"), Arrays.asList(row(view, 0), row(view, 1), row(view, 2)));
        assertEquals("P1", view.getModel().getValue("pagedim", 2));

        view.getModel().setEntryCurrentRowIndex("sheetmapping", 0);
        Host.setValue(view, "template", notesTpl.getLong("id"), 0);
        view.drainShown();
        Host.click(view, "btnok");
        // Row numbers in the tip count from 1, so grid row 0 appears as 第 1 行.
        assertEquals(Collections.singletonList("tip: 第 1 行需维护页面维。"), view.drainShown());
        // Picking the balance template copies its page dimension P1 into row 0, as the next line
        // checks.
        Host.setValue(view, "template", balanceTpl.getLong("id"), 0);
        assertEquals("P1", view.getModel().getValue("pagedim", 0));
        // Rows 0 and 2 now both use Balance sheet, so OK throws an exception naming that template.
        KDBizException twice = assertThrows(KDBizException.class, () -> Host.click(view, "btnok"));
        assertEquals("一个报表模板只能映射一个表格，Balance sheet存在多次映射，请检查。", twice.getMessage());
        // The failed OK leaves the scheme with its two stored mappings.
        assertEquals(2, QueryServiceHelper.query("bcm_issheetmapping", "id", new QFilter("scheme", "=", scheme).toArray()).size());

        Host.setValue(view, "template", notesTpl.getLong("id"), 0);
        Host.setValue(view, "pagedim", "P2", 0);
        Host.click(view, "btnok");
        assertTrue(view.isClosed());
        // The rows are ordered by seqnum, so index 0 is the first grid row, Notes.
        DynamicObjectCollection stored = QueryServiceHelper.query("bcm_issheetmapping", "id,sheetname,template,pagedim,effectstatus,disablereason",
                new QFilter("scheme", "=", scheme).toArray(), "seqnum");
        assertEquals(3, stored.size());
        assertEquals("Notes", stored.get(0).getString("sheetname"));
        assertEquals(notesTpl.getLong("id"), stored.get(0).getLong("template"));
        assertEquals("P2", stored.get(0).getString("pagedim"));
        // The Balance row keeps its stored id, but comes back with effect status 0 and the reset
        // reason.
        assertEquals(balance, stored.get(2).getLong("id"));
        assertEquals("0", stored.get(2).getString("effectstatus"));
        assertEquals("重新映射重置生效状态。", stored.get(2).getString("disablereason"));
    }

    /**
     * Joins a row's sheet name and status with a space, for the order check.
     */
    private static String row(BaseView view, int row) {
        return view.getModel().getValue("sheetname", row) + " " + view.getModel().getValue("status", row);
    }
}
