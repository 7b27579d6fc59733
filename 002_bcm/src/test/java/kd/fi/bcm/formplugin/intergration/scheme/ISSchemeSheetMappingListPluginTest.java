/*
 * Tests the sheet mapping list that a scheme page opens: enabling and disabling, delete after a
 * Yes answer, and moving rows up and down. Helpers store a scheme with status 0 and mapping rows
 * with sequence, template and status fields. They can also upload an xlsx attachment whose sheet
 * names the enable check compares against. Each test selects rows on the bill list, clicks a
 * toolbar item, and reads the effect status or seqnum straight from storage.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ISSchemeSheetMappingListPluginTest {
    /**
     * Loads the registry once for every test in the class.
     */
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /** The scheme's sheet mappings, as the scheme page opens them, with an attachment holding the given sheets. */
    private static ListView open(long scheme, String... sheets) throws Exception {
        // With no sheet names, no attachment is stored, and the list answers that with a tip on
        // open.
        if (sheets.length > 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Builds one empty sheet per name in memory. The workbook is closed by
            // try-with-resources after it is written.
            try (XSSFWorkbook wb = new XSSFWorkbook()) {
                for (String s : sheets) {
                    wb.createSheet(s);
                }
                wb.write(out);
            }
            // The file path is built from the scheme id. The bos_attachment row links it to the
            // scheme through fbilltype bcm_scheme and fInterID.
            String path = "/ssml/" + scheme + ".xlsx";
            FileServiceFactory.getAttachmentFileService().upload(new FileItem(scheme + ".xlsx", path, new ByteArrayInputStream(out.toByteArray())));
            Fixtures.save("bos_attachment", "fbilltype", "bcm_scheme", "fInterID", String.valueOf(scheme), "fFileId", path);
        }
        ListShowParameter p = (ListShowParameter) Host.showParameter("ISSchemeSheetMappingListPlugin");
        p.setBillFormId("bcm_issheetmapping");
        p.setCustomParam("scheme", scheme);
        return (ListView) Host.open(p, null);
    }

    /**
     * Stores a mapping row. The template and mapped arguments may be null for rows without a
     * template or cell mapping.
     */
    private static long mapping(long scheme, int seq, String sheet, Object template, String mapped, String effect) {
        return Fixtures.save("bcm_issheetmapping", "scheme", scheme, "seqnum", seq, "sheetname", sheet, "template", template,
                "mappingstatus", mapped, "effectstatus", effect).getLong("id");
    }

    /**
     * Reads a mapping's effect status from storage rather than from the list rows.
     */
    private static String effect(long id) {
        return QueryServiceHelper.queryOne("bcm_issheetmapping", "effectstatus", new QFilter("id", "=", id).toArray()).getString("effectstatus");
    }

    @Test
    void enablingNeedsTheSheetsInTheAttachmentAndSkipsRowsWithoutATemplateOrCellMapping() throws Exception {
        long scheme = scheme("SSML_E");
        DynamicObject tpl = Fixtures.save("bcm_templateentity", "number", "SSML_T", "name", "Balance");
        // ready has a template and mapped status 1, and bare has neither. gone has a template, but
        // its sheet Old is missing from the attachment uploaded below.
        long ready = mapping(scheme, 1, "Balance", tpl, "1", "0");
        long bare = mapping(scheme, 2, "Notes", null, null, "0");
        long gone = mapping(scheme, 3, "Old", tpl, "1", "0");
        ListView list = open(scheme, "Balance", "Notes");
        assertEquals(3, list.getBillList().getCurrentListAllRowCollection().size());

        list.getBillList().selectRows(new Object[] {ready, gone});
        // A selected row whose sheet is missing makes enabling throw an exception naming that
        // sheet. The other selected row stays at effect 0.
        KDBizException refused = assertThrows(KDBizException.class, () -> Host.itemClick(list, "toolbarap", "btn_enable"));
        assertEquals("Old表格已经不在附件中，请检查后重试。", refused.getMessage());
        assertEquals("0", effect(ready));

        // Drops earlier messages so the next check sees only the confirm.
        list.drainShown();
        list.getBillList().selectRows(new Object[] {ready, bare});
        Host.itemClick(list, "toolbarap", "btn_enable");
        // A row without a template is skipped and listed by sheet name in the confirm, while ready
        // still becomes effective.
        assertEquals(Collections.singletonList("confirm (OK, message): 操作完成，部分映射操作失败 | 没有映射模板：\nNotes\n"), list.drainShown());
        assertEquals("1", effect(ready));
        assertEquals("0", effect(bare));

        list.getBillList().selectRows(new Object[] {ready});
        // Disabling sets effect status 0 and stores the manual reason 手动失效.
        Host.itemClick(list, "toolbarap", "btn_disenable");
        assertEquals(Collections.singletonList("success: 操作成功。"), list.drainShown());
        assertEquals("手动失效", QueryServiceHelper.queryOne("bcm_issheetmapping", "disablereason", new QFilter("id", "=", ready).toArray()).getString("disablereason"));
        assertEquals("0", effect(ready));
    }

    @Test
    void deleteAfterYesDropsUneffectiveMappingsWithTheirCellsAndRefusesEffectiveOnes() throws Exception {
        long scheme = scheme("SSML_D");
        // live is effective (1) and idle is not (0). Both have mapped status 1 and no template.
        long live = mapping(scheme, 1, "Balance", null, "1", "1");
        long idle = mapping(scheme, 2, "Notes", null, "1", "0");
        // A cell mapping row pointing at idle, which the delete is expected to remove along with
        // it.
        long cell = Fixtures.save("bcm_iscellmappingdata", "sheetmappingid", idle).getLong("id");
        // Opened without an attachment, which produces the tip checked next.
        ListView list = open(scheme);
        assertEquals(Collections.singletonList("tip: 方案无附件，请上传附件后再进行操作。"), list.drainShown());

        list.getBillList().selectRows(new Object[] {live, idle});
        Host.itemClick(list, "toolbarap", "btn_delete");
        // Delete asks for confirmation first; the Yes answer runs it.
        Host.answer(list, MessageBoxResult.Yes);
        // With an effective row in the selection, the confirm names Balance, and idle is not
        // deleted either.
        assertTrue(list.drainShown().contains("confirm (OK, deleteMessage): 存在已生效的映射，无法删除 | Balance"));
        assertTrue(QueryServiceHelper.exists("bcm_issheetmapping", idle));

        list.getBillList().selectRows(new Object[] {idle});
        Host.itemClick(list, "toolbarap", "btn_delete");
        Host.answer(list, MessageBoxResult.Yes);
        assertTrue(list.drainShown().contains("success: 删除成功。"));
        assertFalse(QueryServiceHelper.exists("bcm_issheetmapping", idle));
        assertFalse(QueryServiceHelper.exists("bcm_iscellmappingdata", cell));
        // After the delete, only live remains in the list.
        assertEquals(1, list.getBillList().getCurrentListAllRowCollection().size());
    }

    @Test
    void upAndDownSwapNeighboursUnlessTheSchemeIsEnabled() throws Exception {
        long scheme = scheme("SSML_U");
        long first = mapping(scheme, 1, "A", null, null, "0");
        long second = mapping(scheme, 2, "B", null, null, "0");
        ListView list = open(scheme);
        // Up on the top row leaves it in place. The following down, with first still selected,
        // swaps seqnums 1 and 2.
        press(list, first, "btn_up");
        Host.itemClick(list, "toolbarap", "btn_down");
        assertEquals(2, seqnum(first));
        assertEquals(1, seqnum(second));

        DynamicObject s = BusinessDataServiceHelper.loadSingle(scheme, "bcm_isscheme");
        // Status 1 marks the scheme enabled. After that, a move only shows a tip naming the scheme
        // and keeps the seqnum.
        s.set("status", "1");
        SaveServiceHelper.save(new DynamicObject[] {s});
        list.drainShown();
        press(list, second, "btn_down");
        assertEquals(Collections.singletonList("tip: Ledger方案已经启用，可以禁用后重试。"), list.drainShown());
        assertEquals(1, seqnum(second));
    }

    @Test
    void upAfterADeletedRowSwapsWithTheNearestRowAbove() throws Exception {
        long scheme = scheme("SSML_G");
        long first = mapping(scheme, 1, "A", null, null, "0");
        // Seqnum 2 is absent, as it would be after a deletion.
        long third = mapping(scheme, 3, "C", null, null, "0");
        ListView list = open(scheme);
        // Up on seqnum 3 swaps with the nearest lower seqnum, 1, so the two rows trade values.
        press(list, third, "btn_up");
        assertEquals(1, seqnum(third));
        assertEquals(3, seqnum(first));
    }

    /**
     * The name Ledger appears in the enabled-scheme tip, and status 0 leaves moves allowed.
     */
    private static long scheme(String number) {
        return Fixtures.save("bcm_isscheme", "number", number + System.nanoTime(), "name", "Ledger", "status", "0").getLong("id");
    }

    /**
     * Selects just the one mapping, then clicks the toolbar item.
     */
    private static void press(ListView list, long mapping, String button) {
        list.getBillList().selectRows(new Object[] {mapping});
        Host.itemClick(list, "toolbarap", button);
    }

    private static int seqnum(long mapping) {
        return QueryServiceHelper.queryOne("bcm_issheetmapping", "seqnum", new QFilter("id", "=", mapping).toArray()).getInt("seqnum");
    }
}
