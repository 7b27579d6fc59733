/*
 * Checks the operation-log list form, which should list the cm app's operations but leave out
 * another app's operations and the one named with 空操作. Its bar_select button should export the
 * selected rows through an import template. The helper exported reads back the file the export
 * places in the temp file cache, and the test compares that file's first column with the names of
 * the selected operations.
 */
package kd.fi.bcm.formplugin.logmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class BcmLogOperactionListPluginTest {
    /**
     * Reads the first cell of each row of the first sheet from row index 4 on, so rows 0 to 3 of
     * the export are skipped as heading rows; a change in the export layout shifts what this
     * returns.
     */
    private static List<String> exported(String url) throws Exception {
        List<String> cells = new ArrayList<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            for (int r = 4; r <= sheet.getLastRowNum(); r++) {
                cells.add(sheet.getRow(r).getCell(0).getStringCellValue());
            }
        }
        return cells;
    }

    @Test
    void theListShowsRealConsolidationOperationsOnlyAndExportsTheCheckedOnesByTheLogTemplate() throws Exception {
        Fixtures.loadRegistry();
        // The nanoTime suffix makes the operation names and the second app's number unique, so
        // rows left by earlier runs in the same store cannot match.
        String n = "BLO" + System.nanoTime();
        DynamicObject cm = Fixtures.save("bos_devportal_bizapp", "number", "cm", "name", "Consolidation");
        DynamicObject other = Fixtures.save("bos_devportal_bizapp", "number", n + "_gl", "name", "Ledger");
        DynamicObject save = Fixtures.save("bos_log_operation", "bizapp", cm, "opnamee", n + " save");
        DynamicObject delete = Fixtures.save("bos_log_operation", "bizapp", cm, "opnamee", n + " delete");
        // idle is in cm but its name contains 空操作 (an empty operation), and ledger belongs to the
        // other app; the test expects neither in the list.
        DynamicObject idle = Fixtures.save("bos_log_operation", "bizapp", cm, "opnamee", n + " 空操作");
        DynamicObject ledger = Fixtures.save("bos_log_operation", "bizapp", other, "opnamee", n + " post");
        ListView list = (ListView) Host.open("BcmLogOperactionListPlugin");
        Set<Object> listed = list.getBillList().getCurrentListAllRowCollection().stream().map(row -> row.getPrimaryKeyValue())
                .collect(Collectors.toSet());
        assertTrue(listed.containsAll(Arrays.asList(save.getPkValue(), delete.getPkValue())));
        assertTrue(!listed.contains(idle.getPkValue()) && !listed.contains(ledger.getPkValue()));

        list.drainShown();
        Host.itemClick(list, "toolbarap", "bar_select");
        // With nothing selected, the only message should be a tip asking the user to choose data
        // to export.
        assertEquals(Arrays.asList("tip: 请选择要导出的数据。"), list.drainShown());

        // The export uses template bos_log_operation_EXPT, which is created with just an opnamee
        // column only when it is missing, so reruns against the same store reuse it.
        if (!QueryServiceHelper.exists("bos_importtemplate", new QFilter("number", "=", "bos_log_operation_EXPT").toArray())) {
            DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("bos_importtemplate");
            tpl.set("number", "bos_log_operation_EXPT");
            tpl.set("name", "Operation log");
            tpl.getDynamicObjectCollection("entryentity").addNew().set("fieldkey", "opnamee");
            SaveServiceHelper.save(new DynamicObject[] {tpl});
        }
        list.getBillList().selectRows(new Object[] {save.getPkValue(), delete.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_select");
        List<String> shown = list.drainShown();
        assertTrue(shown.contains("success: 导出成功"), shown.toString());
        // The text after the "download: " prefix is the temp cache key from which exported reads
        // the file.
        String url = shown.stream().filter(s -> s.startsWith("download: ")).findFirst().get().substring("download: ".length());
        List<String> rows = exported(url);
        // Sorting makes the comparison independent of export order; delete sorts before save.
        rows.sort(null);
        assertEquals(Arrays.asList(n + " delete", n + " save"), rows);
    }
}
