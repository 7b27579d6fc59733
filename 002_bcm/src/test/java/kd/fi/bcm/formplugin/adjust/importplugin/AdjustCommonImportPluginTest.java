/*
 * Checks AdjustCommonImportPlugin on workbooks built in memory. Each workbook has a row of field
 * keys, a row of captions and then data rows, and is uploaded to the attachment file service
 * before the plugin runs on an ImportContext. model() stores a model with its scenario, year and
 * two periods, and members() adds a process, organisations, a currency and accounts. Each case
 * then checks the import's log messages, the stored adjustments and their rows, or the business
 * exception that refuses a whole batch.
 */
package kd.fi.bcm.formplugin.adjust.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class AdjustCommonImportPluginTest {
    /**
     * Import keys in sheet column order. Header fields come first, and entry columns carry the
     * "entryentity." prefix.
     */
    private static final String[] KEYS = {"model.number", "number", "name.zh_CN", "bussnesstype", "scenario.number", "year.number",
        "period.number", "entryentity.org_imp.number", "entryentity.account_imp.number", "entryentity.debit_imp", "entryentity.credit_imp"};

    /** Imports a sheet of the keys above (row 1), their captions (row 2) and the given rows; returns the import's context. */
    private static ImportContext importSheet(String[]... rows) throws Exception {
        // Data rows start at index 2 after the key and caption rows. Sheet row numbers count from
        // 1, so the first data row is the "第3行" in the logs.
        byte[] bytes;
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("bcm_rptadjust");
            String[][] all = new String[rows.length + 2][];
            all[0] = KEYS;
            // The caption row repeats the keys, because the import reads keys from row 1 and skips
            // row 2.
            all[1] = KEYS.clone();
            System.arraycopy(rows, 0, all, 2, rows.length);
            for (int r = 0; r < all.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < all[r].length; c++) {
                    // Null values leave the cell out, so a row with only entry columns adds
                    // entries to the bill of the row above.
                    if (all[r][c] != null) {
                        row.createCell(c).setCellValue(all[r][c]);
                    }
                }
            }
            wb.write(out);
            bytes = out.toByteArray();
        }
        // nanoTime makes each upload path unique, so repeated imports in one case do not share a
        // file.
        String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem("adj.xlsx", "/import/adj" + System.nanoTime() + ".xlsx",
                new ByteArrayInputStream(bytes)));
        ImportContext ctx = new ImportContext();
        ctx.setBillFormId("bcm_rptadjust");
        ctx.addUrl(url);
        // The plugin runs on this thread. A refused batch escapes here as a KDBizException, and
        // other problems are written to the context's logger.
        new AdjustCommonImportPlugin().setContext(RequestContext.get(), ctx, Collections.emptyList()).execute();
        return ctx;
    }

    private static List<String> logs(ImportContext ctx) {
        // Only one url is ever added. Its messages are sorted so the order they were logged in
        // does not matter.
        return ctx.getLogger(ctx.getAllUrls().get(0)).getLogs().stream().map(l -> l.getMessage()).sorted()
                .collect(Collectors.toList());
    }

    private static DynamicObject model(String number) {
        DynamicObject model = Fixtures.save("bcm_model", "number", number, "shownumber", number);
        // Each entry becomes its own dimension with one leaf member, so M01 and M02 lie in two
        // separate Period dimensions.
        String[][] dims = {{"Scenario", "scenario", "bcm_scenemembertree", "S1"}, {"Year", "year", "bcm_fymembertree", "FY2026"},
            {"Period", "period", "bcm_periodmembertree", "M01"}, {"Period", "period", "bcm_periodmembertree", "M02"}};
        for (String[] d : dims) {
            // dseq is the length of the member number: S1 → 2, FY2026 → 6, M01 and M02 → 3.
            DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", d[0], "fieldmapped", d[1], "membermodel", d[2], "dseq", d[3].length());
            Fixtures.save(d[2], "model", model, "number", d[3], "name", d[3], "dimension", dim, "isleaf", true);
        }
        return model;
    }

    /** Adds the process RAdj, organisations G (merge unit) and X under it with a default currency, and accounts A1, A2. */
    private static void members(DynamicObject model) {
        DynamicObject process = Fixtures.save("bcm_dimension", "model", model, "number", "Process", "fieldmapped", "process",
                "membermodel", "bcm_processmembertree", "dseq", 7);
        Fixtures.save("bcm_processmembertree", "model", model, "number", "RAdj", "name", "RAdj", "dimension", process, "isleaf", true);
        DynamicObject entity = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "fieldmapped", "entity",
                "membermodel", "bcm_entitymembertree", "dseq", 1);
        DynamicObject cny = Fixtures.save("bcm_currencymembertree", "model", model, "number", "CNY", "name", "CNY");
        // G is the merge unit, with long number R!G. X, the leaf below it, is what the sheets name
        // as organisation, and both use CNY.
        DynamicObject g = Fixtures.save("bcm_entitymembertree", "model", model, "number", "G", "name", "Group", "dimension", entity,
                "longnumber", "R!G", "currency", cny);
        Fixtures.save("bcm_entitymembertree", "model", model, "number", "X", "name", "Sub", "dimension", entity, "longnumber", "R!G!X",
                "currency", cny, "parent", g.getLong("id"), "isleaf", true);
        DynamicObject account = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "fieldmapped", "account",
                "membermodel", "bcm_accountmembertree", "dseq", 8);
        for (String a : new String[] {"A1", "A2"}) {
            // Both accounts have drcrdirect "1", which decides the sign of summoney checked below.
            Fixtures.save("bcm_accountmembertree", "model", model, "number", a, "name", a, "dimension", account, "isleaf", true, "drcrdirect", "1");
        }
    }

    @Test
    void aSheetBecomesAnAdjustmentOfTheOrganisationsMergeUnitWithItsRowsAndIsNotImportedTwice() throws Exception {
        String m = "ACI_S" + System.nanoTime();
        DynamicObject model = model(m);
        members(model);
        // One bill, S-1, with two entry rows. The first row carries the bill fields and the A1
        // entry, and the second carries only the A2 entry.
        String[][] sheet = {{m, "S-1", "Elim", "RADJ", "S1", "FY2026", "M01", "X", "A1", "100", "0"}, {null, null, null, null, null, null, null, "X", "A2", "0", "100"}};
        ImportContext ctx = importSheet(sheet);
        assertEquals(Collections.emptyList(), logs(ctx));

        DynamicObject adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "id,entity,name,sourcetype", new QFilter[] {new QFilter("model", "=", model.getLong("id")),
            new QFilter("number", "=", "S-1")});
        DynamicObject g = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[] {new QFilter("model", "=", model.getLong("id")),
            new QFilter("number", "=", "G")});
        // The entries name X, but the adjustment is stored under G, the merge unit above it.
        assertEquals(g.getLong("id"), adjust.getLong("entity"));
        List<String> rows = QueryServiceHelper.query("bcm_rptadjustdata", "account, debit, credit, summoney",
                new QFilter[] {new QFilter("adjust", "=", adjust.getLong("id"))}).stream()
                .map(r -> QueryServiceHelper.queryOne("bcm_accountmembertree", "number", new QFilter[] {new QFilter("id", "=", r.getLong("account"))})
                        .getString("number") + " " + r.getBigDecimal("debit").stripTrailingZeros().toPlainString() + " "
                        + r.getBigDecimal("credit").stripTrailingZeros().toPlainString() + " " + r.getBigDecimal("summoney").stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.toList());
        // summoney is debit minus credit here: A1 gives 100 − 0 = 100 and A2 gives 0 − 100 = −100.
        assertEquals(java.util.Arrays.asList("A1 100 0 100", "A2 0 100 -100"), rows);

        // Importing the same sheet again logs only the already-exists message.
        assertEquals(Collections.singletonList("该分录已经存在不可导入。"), logs(importSheet(sheet)));
    }

    @Test
    void aSheetWithoutABusinessTypeIsImportedAsAReportAdjustment() throws Exception {
        String m = "ACI_B" + System.nanoTime();
        DynamicObject model = model(m);
        members(model);
        // The business-type cell is left empty. The bill still imports with no log and is stored.
        ImportContext ctx = importSheet(new String[] {m, "B-1", "NoType", null, "S1", "FY2026", "M01", "X", "A1", "100", "0"},
                new String[] {null, null, null, null, null, null, null, "X", "A2", "0", "100"});

        assertEquals(Collections.emptyList(), logs(ctx));
        assertTrue(QueryServiceHelper.exists("bcm_rptadjust", new QFilter[] {new QFilter("model", "=", model.getLong("id")),
            new QFilter("number", "=", "B-1")}));
    }

    @Test
    void aBatchSpanningTwoPeriodsIsRefusedWhole() throws Exception {
        String m = "ACI_P" + System.nanoTime();
        model(m);
        // Two bills in different periods make the whole import throw before anything is logged.
        KDBizException e = assertThrows(KDBizException.class, () -> importSheet(
                new String[] {m, "P-1", "One", "1", "S1", "FY2026", "M01"},
                new String[] {m, "P-2", "Two", "1", "S1", "FY2026", "M02"}));
        assertEquals("分录导入只支持在同一体系的情景，财年和期间下。", e.getMessage());
    }

    @Test
    void anUnknownModelNumberIsRefused() {
        // A model number that no stored model has refuses the whole import.
        KDBizException e = assertThrows(KDBizException.class, () -> importSheet(
                new String[] {"ACI_NONE" + System.nanoTime(), "U-1", "One", "1", "S1", "FY2026", "M01"}));
        assertEquals("体系编码不存在。", e.getMessage());
    }

    @Test
    void aBillWithoutANameOrWithAnUnreadableAmountIsLoggedAndNotStored() throws Exception {
        String m = "ACI_V" + System.nanoTime();
        DynamicObject model = model(m);
        // V-1 has no name and the debit "12x", which is not a number. V-2 has business type "99",
        // which is not allowed. Both bills fail.
        ImportContext ctx = importSheet(
                new String[] {m, "V-1", null, "1", "S1", "FY2026", "M01", null, null, "12x"},
                new String[] {m, "V-2", "Two", "99", "S1", "FY2026", "M01"});

        List<String> logs = logs(ctx);
        assertEquals(2, logs.size());
        // All problems of one bill are gathered into a single message, each one naming its sheet
        // row and column.
        assertTrue(logs.get(0).startsWith("开始导入的分录V-1的存在如下异常："), logs.get(0));
        assertTrue(logs.get(0).contains("第3行分录名称不能为空。"), logs.get(0));
        assertTrue(logs.get(0).contains("第3行debit_imp列的12x值不能转换成数值。"), logs.get(0));
        assertTrue(logs.get(1).contains("第4行业务类型不合法。"), logs.get(1));
        // Each failed bill counts once, so two bills give a failed count of 2.
        assertEquals(2, ctx.getLogger(ctx.getAllUrls().get(0)).getFailed());
        assertFalse(QueryServiceHelper.exists("bcm_rptadjust", new QFilter[] {new QFilter("model", "=", model.getLong("id"))}));
    }

    @Test
    void aRefusedDuplicateLeavesNoRowsBehind() throws Exception {
        String m = "ACI_D" + System.nanoTime();
        DynamicObject model = model(m);
        members(model);
        String[][] sheet = {{m, "D-1", "Elim", "RADJ", "S1", "FY2026", "M01", "X", "A1", "100", "0"}, {null, null, null, null, null, null, null, "X", "A2", "0", "100"}};
        importSheet(sheet);
        importSheet(sheet);

        // Only the two rows of the first import exist, so the refused second import stored no rows
        // of its own.
        assertEquals(2, QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter[] {new QFilter("model", "=", model.getLong("id"))}).size());
    }
}
