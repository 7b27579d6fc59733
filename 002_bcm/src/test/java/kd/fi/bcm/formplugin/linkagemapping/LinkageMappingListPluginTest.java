/*
 * Drives the linkage-mapping list form through the test host and checks four of its toolbar
 * actions against stored data: tagging saved report templates, enabling a mapping, upgrading
 * entries with a default my-company member, and importing mappings from a spreadsheet. Each test
 * first loads the registry and builds a model with its dimensions and members through the
 * fixtures. It then opens the form with the model id in the custom parameter KEY_MODEL_ID, clicks
 * a toolbar item and reads the outcome back from the store. Every test uses its own model number,
 * so they share nothing but the store.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

class LinkageMappingListPluginTest {
    /**
     * Makes the given cell a data-domain cell tagged with an Account member whose number, name and
     * third field all carry the account text; the first test uses it so that A100's cell and
     * A200's cell can be told apart by account.
     */
    private static void dataCell(Sheet sheet, int row, int col, String account) {
        Cell cell = sheet.getCell(row, col);
        cell.setMdDataDomain(true);
        cell.addDim2UserObject(new DimMember(account, account, account, new Dimension("Account", "Account", "A")));
    }

    @Test
    void updatingTheLinkTagsMarksTheCellsOfTheMappedAccountsAndListsTheMappingsThatMayApply() throws Exception {
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm", "name", "Consolidation");
        DynamicObject model = Fixtures.save("bcm_model", "number", "LMU_M", "name", "Linkage model", "reporttype", "1");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "membermodel", "bcm_accountmembertree",
                "issysdimension", true, "dseq", 1);
        DynamicObject cash = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "A100", "name", "Cash", "isleaf", true);
        Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "A200", "name", "Bank", "isleaf", true);
        // The mapping has one entry, pointing at Cash (A100) with account range 10; Bank (A200) is
        // saved but never mapped, so its cell is the negative case.
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkagemapping");
        mapping.set("model", model);
        mapping.set("number", "LM1");
        mapping.set("status", "1");
        DynamicObject entry = mapping.getDynamicObjectCollection("entryentity").addNew();
        entry.set("account", cash);
        entry.set("accountrange", 10);
        SaveServiceHelper.save(new DynamicObject[] {mapping});
        // Builds a one-sheet template T1 in memory: cells (3,3) and (3,4) are data cells for A100
        // and A200, and (3,3) starts with a stale linkageIds value of 999, so the check can show
        // that the update overwrites an existing tag rather than keeping it.
        SpreadManager sm = new SpreadManager("T1", null);
        Sheet sheet = sm.getBook().getSheet(0);
        dataCell(sheet, 3, 3, "A100");
        dataCell(sheet, 3, 4, "A200");
        sheet.getCell(3, 3).setUserObject("linkageIds", "999");
        // The spread is stored as JSON in the template's data field, and that field is what the
        // test later reads back to see the tags the action wrote.
        DynamicObject template = Fixtures.save("bcm_templateentity", "model", model, "number", "T1", "data", JsonSerializerUtil.toJson(sm));

        FormShowParameter p = Host.showParameter("LinkageMappingListPlugin");
        p.setCustomParam("KEY_MODEL_ID", String.valueOf(model.getLong("id")));
        BaseView view = Host.open(p, null);
        // The update runs over the model's templates; the check looks for the message saying all
        // template linkage tags were updated.
        Host.itemClick(view, "toolbarap", "bar_updatelinktag");
        assertTrue(view.drainShown().stream().anyMatch(s -> s.contains("更新全部模板联动标识成功。")));

        String data = BusinessDataServiceHelper.loadSingle(template.getPkValue(), "bcm_templateentity").getString("data");
        Sheet marked = JsonSerializerUtil.toSpreadManager(data).getBook().getSheet(0);
        // The expected tag is the id of the mapping's single entry as a string, read from the
        // stored mapping.
        String entryId = String.valueOf(BusinessDataServiceHelper.loadSingle(mapping.getPkValue(), "bcm_linkagemapping")
                .getDynamicObjectCollection("entryentity").get(0).getLong("id"));
        // A100's cell now holds exactly the entry id with the 999 gone, A200's unmapped cell holds
        // no tag at all, and cell (1,1), which the test never set, carries the entry id under
        // linkageIdsMay.
        assertEquals(entryId, marked.getCell(3, 3).getUserObject("linkageIds"));
        assertNull(marked.getCell(3, 4).getUserObject("linkageIds"));
        assertEquals(entryId, marked.getCell(1, 1).getUserObject("linkageIdsMay"));
    }

    @Test
    void aMappingWhoseRowsDifferOnlyInALaterUserDefinedDimensionIsEnabled() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "LMU_UD", "name", "Linkage model", "reporttype", "1");
        DynamicObject accDim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "membermodel", "bcm_accountmembertree",
                "issysdimension", true, "dseq", 1);
        DynamicObject icDim = Fixtures.save("bcm_dimension", "model", model, "number", "InternalCompany", "name", "InternalCompany", "membermodel", "bcm_icmembertree",
                "issysdimension", true, "dseq", 9);
        DynamicObject udDim = Fixtures.save("bcm_dimension", "model", model, "number", "UD1", "name", "UD1", "membermodel", "bcm_userdefinedmembertree", "dseq", 11);
        DynamicObject cash = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", accDim, "number", "A100", "name", "Cash", "isleaf", true);
        DynamicObject ic = Fixtures.save("bcm_icmembertree", "model", model, "dimension", icDim, "number", "ICNone", "name", "None", "isleaf", true);
        DynamicObject north = Fixtures.save("bcm_userdefinedmembertree", "model", model, "dimension", udDim, "number", "N", "name", "North", "isleaf", true);
        DynamicObject south = Fixtures.save("bcm_userdefinedmembertree", "model", model, "dimension", udDim, "number", "S", "name", "South", "isleaf", true);
        // The mapping is saved disabled (status 0) with two entries that share account, account
        // range and intercompany member and differ only in the userdefined2 member, North against
        // South.
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkagemapping");
        mapping.set("model", model);
        mapping.set("number", "LMU_UD1");
        mapping.set("status", "0");
        for (DynamicObject region : new DynamicObject[] {north, south}) {
            DynamicObject entry = mapping.getDynamicObjectCollection("entryentity").addNew();
            entry.set("account", cash);
            entry.set("accountrange", 10);
            entry.set("intercompany", ic);
            entry.set("userdefined2", region);
        }
        SaveServiceHelper.save(new DynamicObject[] {mapping});

        FormShowParameter p = Host.showParameter("LinkageMappingListPlugin");
        p.setCustomParam("KEY_MODEL_ID", String.valueOf(model.getLong("id")));
        BaseView view = Host.open(p, null);
        // The mapping's key is selected in billlistap before bar_enable is clicked, and the
        // confirmation that follows is answered Yes.
        view.<BillList>getControl("billlistap").selectRows(new Object[] {mapping.getPkValue()});
        Host.itemClick(view, "toolbarap", "bar_enable");
        Host.answer(view, MessageBoxResult.Yes);
        // The test expects rows that differ only in a user-defined member to be accepted, so the
        // stored status reads true.
        assertTrue(BusinessDataServiceHelper.loadSingle(mapping.getPkValue(), "bcm_linkagemapping").getBoolean("status"));
    }

    @Test
    void theUpgradeGivesTheNoneMyCompanyOnlyToEntriesWithoutOne() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "LMU_MC", "name", "Linkage model", "reporttype", "1");
        // MCNone is the member the upgrade is expected to fill in, and MC1 is one an entry already
        // carries.
        DynamicObject mcNone = Fixtures.save("bcm_mycompanymembertree", "model", model, "number", "MCNone", "name", "None", "isleaf", true);
        DynamicObject mc1 = Fixtures.save("bcm_mycompanymembertree", "model", model, "number", "MC1", "name", "North Co", "isleaf", true);
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkagemapping");
        mapping.set("model", model);
        mapping.set("number", "LMU_MC1");
        // The first entry already has MC1 with range 20; the second entry is added with no fields
        // set.
        DynamicObject kept = mapping.getDynamicObjectCollection("entryentity").addNew();
        kept.set("mycompany", mc1);
        kept.set("mycompanyrange", 20);
        mapping.getDynamicObjectCollection("entryentity").addNew();
        SaveServiceHelper.save(new DynamicObject[] {mapping});

        FormShowParameter p = Host.showParameter("LinkageMappingListPlugin");
        p.setCustomParam("KEY_MODEL_ID", String.valueOf(model.getLong("id")));
        Host.itemClick(Host.open(p, null), "toolbarap", "bar_upgrade");

        // The checks index entries in insertion order: the first keeps MC1 and range 20 untouched,
        // and only the empty second entry receives MCNone with range 10.
        DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle(mapping.getPkValue(), "bcm_linkagemapping")
                .getDynamicObjectCollection("entryentity");
        assertEquals(mc1.getPkValue(), entries.get(0).getDynamicObject("mycompany").getPkValue());
        assertEquals(20, entries.get(0).getInt("mycompanyrange"));
        assertEquals(mcNone.getPkValue(), entries.get(1).getDynamicObject("mycompany").getPkValue());
        assertEquals(10, entries.get(1).getInt("mycompanyrange"));
    }

    @Test
    void anImportedMappingMayFillAUserDefinedDimensionOnSomeRowsOnlyButNotWithAnUnknownMember() throws Exception {
        Fixtures.loadRegistry();
        // The model gets a shownumber because the import sheet names the model through the
        // model.shownumber column.
        DynamicObject model = Fixtures.save("bcm_model", "number", "LMU_IM", "shownumber", "LMU_IM", "name", "Linkage model", "reporttype", "1");
        // Each row gives a dimension number, its member entity and the leaf members to create; UD1
        // and UD2 both get a member N, so an N in the UD1 column has to be resolved within UD1.
        Object[][] dims = {{"Account", "bcm_accountmembertree", "A100", "A200"}, {"Scenario", "bcm_scenemembertree", "Actual"},
                {"InternalCompany", "bcm_icmembertree", "ICNone"}, {"UD1", "bcm_userdefinedmembertree", "N"}, {"UD2", "bcm_userdefinedmembertree", "N"}};
        for (Object[] d : dims) {
            // fieldmapped is the dimension number with UD replaced by dim, so UD1 becomes dim1 and
            // UD2 becomes dim2, while Account, Scenario and InternalCompany keep their own
            // numbers.
            DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", d[0], "name", d[0], "membermodel", d[1],
                    "fieldmapped", ((String) d[0]).replace("UD", "dim"));
            // Members start at index 2, because indices 0 and 1 hold the dimension number and the
            // member entity.
            for (int i = 2; i < d.length; i++) {
                Fixtures.save((String) d[1], "model", model, "dimension", dim, "number", d[i], "name", d[i], "isleaf", true);
            }
        }
        // The temporary workbook has field keys in its first row and their captions in the second;
        // each mapping takes two rows, the first carrying the header fields and the second
        // continuing the entries with the header cells blank.
        File file = File.createTempFile("lm-import", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            XSSFSheet sheet = book.createSheet();
            // LMI1 leaves UD1 blank on its source row and sets N on its target row, which should
            // be accepted; LMI2 is the same but uses X, a member never created, which should keep
            // it from being imported.
            String[][] cells = {{"number", "name", "model.shownumber", "scenario.number", "entryentity.groupnum", "entryentity.groupname",
                    "entryentity.linkagetype", "entryentity.weight", "entryentity.operator", "entryentity.account.number",
                    "entryentity.intercompany.number", "entryentity.userdefined1.number"}, {"编码", "名称", "体系.编码", "情景.编码", "分录.分组编码",
                    "分录.分组名称", "分录.联动类型", "分录.权重", "分录.影响", "分录.科目.编码", "分录.往来组织.编码", "分录.自定义维度1.编码"},
                    {"LMI1", "North link", "LMU_IM", "Actual", "1", "Source", "3", "0", "", "A100", "ICNone", ""},
                    {"", "", "", "", "2", "Target", "1", "100", "1", "A200", "ICNone", "N"},
                    {"LMI2", "Unknown link", "LMU_IM", "Actual", "1", "Source", "3", "0", "", "A100", "ICNone", ""},
                    {"", "", "", "", "2", "Target", "1", "100", "1", "A200", "ICNone", "X"}};
            for (int i = 0; i < cells.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < cells[i].length; j++) {
                    // Empty strings get no cell at all, so the blank header cells on continuation
                    // rows are absent rather than empty text.
                    if (!cells[i][j].isEmpty()) {
                        row.createCell(j).setCellValue(cells[i][j]);
                    }
                }
            }
            book.write(out);
        }
        FormShowParameter p = Host.showParameter("LinkageMappingListPlugin");
        p.setCustomParam("KEY_MODEL_ID", String.valueOf(model.getLong("id")));
        BaseView view = Host.open(p, null);
        Host.itemClick(view, "toolbarap", "bar_import");
        // The import start form is found by form id, and reduce keeps the last matching view,
        // which is the one this click opened.
        BaseView start = Host.views().stream().filter(v -> "bcm_batch_bos_importstart".equals(v.getFormId())).reduce((x, y) -> y).get();

        // The returned import log lines are used only as failure messages for the assertions
        // below.
        List<String> lines = Host.runImport(start, file.getPath());

        // LMI1 must exist, and its second entry, the target row, must hold N from UD1 rather than
        // the N that also exists in UD2.
        QFilter lmi1 = new QFilter("model", "=", model.getPkValue()).and("number", "=", "LMI1");
        assertTrue(QueryServiceHelper.exists("bcm_linkagemapping", lmi1.toArray()), lines.toString());
        DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle("bcm_linkagemapping", "id", lmi1.toArray())
                .getDynamicObjectCollection("entryentity");
        assertEquals("N", entries.get(1).getDynamicObject("userdefined1").getString("number"));
        assertEquals("UD1", entries.get(1).getDynamicObject("userdefined1").getDynamicObject("dimension").getString("number"));
        // The lookup for LMI2 has no model filter, so the test expects no LMI2 in any model: the
        // unknown member rejects the whole mapping, not just one row.
        assertFalse(QueryServiceHelper.exists("bcm_linkagemapping", new QFilter("number", "=", "LMI2").toArray()), lines.toString());
    }
}
