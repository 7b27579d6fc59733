/*
 * Exercises the EnumList plugin, which manages enumeration items and their values for one
 * dimension. Each test saves a model, a dimension and its items or values, then opens the list
 * with a parent from Fixtures.openParent. The dimension name, dimension id and model id are passed
 * as custom parameters. The test then drives the buttons, tree and grid, checking shown messages
 * and stored records. The first test registers its own form spec before opening, while the others
 * open the registered EnumList form through the dimension helper, which loads the registry.
 */
package kd.fi.bcm.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class EnumListTest {
    /** Loads the registry, then saves a model numbered modelNumber and its dimension of that number and name; the dimension. */
    private static DynamicObject dimension(String modelNumber, String number, String name) throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", modelNumber);
        return Fixtures.save("bcm_dimension", "model", model, "number", number, "name", name);
    }

    @Test
    void anEnumItemIsDeletedOnlyWhenItHasNoValuesAndIsNotPreset() {
        // Builds a list form, bcm_enumedit, over bcm_enumvalue. It carries the EnumList plugin, a
        // bill list, a tree and five buttons, and is registered so Host.open can resolve it by
        // form id.
        FormSpec spec = new FormSpec("bcm_enumedit").setKind("list").setEntityId("bcm_enumvalue").addPlugin(EnumList.class.getName())
                .addControl("billlistap", BillList.class.getName()).addControl("treeviewap", TreeView.class.getName());
        for (String b : new String[] {"btnedit", "btndel", "btnadd", "input", "output"}) {
            spec.addControl(b, Button.class.getName());
        }
        Host.register(spec);
        // A bos_devportal_bizapp record numbered cm is saved before the list opens.
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "ENL_M");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "ENL_D", "name", "Colour");
        // Sets up three items: Used owns one value, Preset is flagged issysenumitem 1, and Free
        // has neither. Only Free is expected to be deletable.
        DynamicObject used = Fixtures.save("bcm_enumitem", "dimension", dim, "name", "Used", "issysenumitem", 0);
        Fixtures.save("bcm_enumvalue", "enumitemid", used.getLong("id"), "dimension", dim, "name", "Red", "enumvalue", "1");
        DynamicObject preset = Fixtures.save("bcm_enumitem", "dimension", dim, "name", "Preset", "issysenumitem", 1);
        DynamicObject free = Fixtures.save("bcm_enumitem", "dimension", dim, "name", "Free", "issysenumitem", 0);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bcm_enumedit");
        p.setBillFormId("bcm_enumvalue");
        p.setCustomParam("dimensionName", "Colour");
        p.setCustomParam("dimensionID", dim.getPkValue().toString());
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        BaseView view = Host.open(p, Fixtures.openParent());
        TreeView tree = view.getControl("treeviewap");

        // The first delete is clicked before any tree node. It is refused because the item still
        // has values, and Used is left in place.
        Host.click(view, "btndel");
        assertTrue(view.drainShown().contains("tip: 枚举项中存在枚举值，删除失败。"));
        // Preset has no values, so its refusal comes from the preset flag instead.
        tree.fireTreeNodeClick("root", preset.getPkValue());
        Host.click(view, "btndel");
        assertTrue(view.drainShown().contains("tip: 拓展维预置枚举项不能删除。"));
        // Free is removed only after the confirmation is answered Yes. Used and Preset both
        // remain.
        tree.fireTreeNodeClick("root", free.getPkValue());
        Host.click(view, "btndel");
        Host.answer(view, MessageBoxResult.Yes);
        assertTrue(view.drainShown().contains("success: 枚举项删除成功。"));
        assertFalse(QueryServiceHelper.exists("bcm_enumitem", free.getPkValue()));
        assertTrue(QueryServiceHelper.exists("bcm_enumitem", used.getPkValue()));
        assertTrue(QueryServiceHelper.exists("bcm_enumitem", preset.getPkValue()));
    }

    @Test
    void aPresetValueAmongTheSelectedValuesRefusesTheDelete() throws Exception {
        DynamicObject dim = dimension("ENL_M4", "ENL_D4", "Colour");
        DynamicObject model = dim.getDynamicObject("model");
        DynamicObject item = Fixtures.save("bcm_enumitem", "model", model, "dimension", dim, "name", "Colour", "issysenumitem", 0);
        // Red is saved with issysenumvalue 0, and Blue is saved with 1, marking it as preset.
        DynamicObject red = Fixtures.save("bcm_enumvalue", "enumitemid", item.getLong("id"), "dimension", dim, "name", "Red",
                "enumvalue", "R", "issysenumvalue", 0);
        DynamicObject blue = Fixtures.save("bcm_enumvalue", "enumitemid", item.getLong("id"), "dimension", dim, "name", "Blue",
                "enumvalue", "B", "issysenumvalue", 1);
        FormShowParameter p = Host.showParameter("EnumList");
        p.setCustomParam("dimensionName", "Colour");
        p.setCustomParam("dimensionID", dim.getPkValue().toString());
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        BaseView view = Host.open(p, Fixtures.openParent());
        // Messages shown while opening are read here, so the later check sees the delete's output.
        view.drainShown();

        ((BillList) view.getControl("billlistap")).selectRows(new Object[] {red.getPkValue(), blue.getPkValue()});
        // Red and Blue are selected together in the bill list before the delete item is clicked.
        // Because one preset value is among the selection, the whole delete is refused and both
        // values stay stored.
        Host.itemClick(view, "toolbarap", "baritemdel");

        assertTrue(view.drainShown().contains("tip: 拓展维预置枚举值不能删除。"));
        assertTrue(QueryServiceHelper.exists("bcm_enumvalue", red.getPkValue()));
        assertTrue(QueryServiceHelper.exists("bcm_enumvalue", blue.getPkValue()));
    }

    @Test
    void anItemAddedFromTheListBelongsToItsDimensionAndShowsInTheTree() throws Exception {
        DynamicObject dim = dimension("ENL_M2", "ENL_D2", "Size");
        DynamicObject model = dim.getDynamicObject("model");
        // Saves an existing item, Colour. The tree should list it before the item added below.
        Fixtures.save("bcm_enumitem", "model", model, "dimension", dim, "number", "E01", "name", "Colour", "issysenumitem", 0);
        FormShowParameter p = Host.showParameter("EnumList");
        p.setCustomParam("dimensionName", "Size");
        p.setCustomParam("dimensionID", dim.getPkValue().toString());
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        BaseView view = Host.open(p, Fixtures.openParent());

        // btnadd opens an item form as a child of the list. Only the number and name are entered
        // there before saving, and saving closes that form.
        Host.click(view, "btnadd");
        BaseView item = Host.views().stream().filter(v -> view.getPageId().equals(v.getFormShowParameter().getParentPageId())).findFirst().get();
        Host.setValue(item, "number", "E02", -1);
        Host.setValue(item, "name", "Weight", -1);
        Host.invokeOperation(item, "save");

        assertTrue(item.isClosed());
        // The saved item carries the dimension and model of the list it was added from, even
        // though the test entered only its number and name.
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_enumitem", "dimension,model", new QFilter("number", "=", "E02").and("name", "=", "Weight").toArray());
        assertEquals(dim.getLong("id"), saved.getLong("dimension"));
        assertEquals(model.getLong("id"), saved.getLong("model"));
        TreeView tree = view.getControl("treeviewap");
        // The root's shown children, in order, are the existing Colour followed by the new Weight.
        assertEquals("Colour,Weight", tree.getShownChildren("root").stream().map(TreeNode::getText).collect(Collectors.joining(",")));
    }

    @Test
    void importedValuesLandUnderTheirItemAndAnUnknownItemIsRefused() throws Exception {
        DynamicObject dim = dimension("ENL_M3", "ENL_D3", "Colour");
        DynamicObject model = dim.getDynamicObject("model");
        DynamicObject item = Fixtures.save("bcm_enumitem", "model", model, "dimension", dim, "number", "ENL_E3", "name", "Colour", "issysenumitem", 0);
        // Writes a temporary xlsx. It has a row of field keys, a caption row, then one data row
        // for the existing item ENL_E3 and one for ENL_NONE, which matches no saved item.
        File file = File.createTempFile("enum", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet();
            String[][] cells = {{"enumitem", "number", "name", "enumvalue"}, {"枚举项", "编码", "名称", "值"},
                    {"ENL_E3", "RED", "Red", "R"}, {"ENL_NONE", "BLUE", "Blue", "B"}};
            for (int i = 0; i < cells.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < cells[i].length; j++) {
                    row.createCell(j).setCellValue(cells[i][j]);
                }
            }
            book.write(out);
        }
        FormShowParameter p = Host.showParameter("EnumList");
        p.setCustomParam("dimensionName", "Colour");
        p.setCustomParam("dimensionID", dim.getPkValue().toString());
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        BaseView view = Host.open(p, Fixtures.openParent());
        // input opens the import start form as a child of the list, and runImport then feeds it
        // the file's path.
        Host.click(view, "input");
        BaseView start = Host.views().stream().filter(v -> view.getPageId().equals(v.getFormShowParameter().getParentPageId())).findFirst().get();

        List<String> lines = Host.runImport(start, file.getPath());

        // The first result line ends with the counts: the ENL_E3 row is imported and the ENL_NONE
        // row is refused.
        assertTrue(lines.get(0).endsWith("1 imported, 1 refused"), lines.toString());
        // The imported value is found by ENL_E3's item id and the number RED. Its name, value and
        // dimension id must read "Red R" followed by the list's dimension id.
        DynamicObject red = QueryServiceHelper.queryOne("bcm_enumvalue", "name,enumvalue,dimension", new QFilter("enumitemid", "=", item.getLong("id")).and("number", "=", "RED").toArray());
        assertEquals("Red R " + dim.getLong("id"), red.getString("name") + " " + red.getString("enumvalue") + " " + red.getLong("dimension"));
    }
}
