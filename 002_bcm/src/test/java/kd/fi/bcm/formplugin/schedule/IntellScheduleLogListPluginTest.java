/*
 * Opens the schedule log list for one model and checks its export and its filter. Until an export
 * template for the log entity exists, the export button fails with a business error. After that,
 * it writes either the selected logs or, with nothing selected, every log of the opened model. The
 * list shows only that model's logs and restores the model field when it is cleared. Exported
 * workbooks are fetched back from the temp file cache by the URL of each download action.
 */
package kd.fi.bcm.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.host.Host;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class IntellScheduleLogListPluginTest {
    /**
     * Collects column 0 of the first sheet from row index 4 to the last row. Rows 0 to 3 are not
     * read as data, so a two-log export yields a two-element list.
     */
    private static List<String> exported(String url) throws Exception {
        List<String> names = new ArrayList<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            for (int r = 4; r <= sheet.getLastRowNum(); r++) {
                names.add(sheet.getRow(r).getCell(0).getStringCellValue());
            }
        }
        return names;
    }

    /**
     * The model's primary key is passed as the model custom parameter, and the view is opened with
     * no parent.
     */
    private static ListView open(DynamicObject model) throws Exception {
        Fixtures.loadRegistry();
        FormShowParameter p = Host.showParameter("IntellScheduleLogListPlugin");
        p.setCustomParam("model", model.getPkValue());
        return (ListView) Host.open(p, null);
    }

    @Test
    void exportWritesTheSelectedLogsOrAllLogsOfTheModelByTheLogTemplate() throws Exception {
        DynamicObject model = Fixtures.save("bcm_model", "number", "ISL_M" + System.nanoTime());
        DynamicObject otherModel = Fixtures.save("bcm_model", "number", "ISL_X" + System.nanoTime());
        DynamicObject user = Fixtures.save("bos_user", "number", "ISL_U", "name", "Planner");

        DynamicObject a = Fixtures.save("bcm_intelschedule_log", "model", model, "executor", user, "operationname", "ISL_A");
        Fixtures.save("bcm_intelschedule_log", "model", model, "executor", user, "operationname", "ISL_B");
        Fixtures.save("bcm_intelschedule_log", "model", otherModel, "executor", user, "operationname", "ISL_C");
        ListView list = open(model);
        // No bos_importtemplate exists yet for the log entity, so export must throw; the message
        // asks the user to check that the export template exists.
        KDBizException noTemplate = assertThrows(KDBizException.class, () -> Host.itemClick(list, "toolbarap", "btn_export"));
        assertTrue(noTemplate.getMessage().contains("请检查导出模板是否存在。"), noTemplate.getMessage());

        // The template is tied to the log entity through an entity object numbered
        // bcm_intelschedule_log. It exports one column, operationname, which is what exported
        // reads in column 0.
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("bos_importtemplate");
        tpl.set("number", "ISL_T" + System.nanoTime());
        tpl.set("bizobject", Fixtures.save("bos_entityobject", "number", "bcm_intelschedule_log"));
        tpl.set("name", "Schedule log");
        tpl.set("templatetype", "IMPT");
        tpl.getDynamicObjectCollection("entryentity").addNew().set("fieldkey", "operationname");
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        ClientViewProxy client = (ClientViewProxy) list.getService(IClientViewProxy.class);

        // With no row selected, both logs of this model are written; ISL_C belongs to the other
        // model and must not appear.
        Host.itemClick(list, "toolbarap", "btn_export");
        List<Object> urls = client.getActions().get("download");
        assertEquals(1, urls.size());
        assertEquals(2, exported((String) urls.get(0)).size());
        assertTrue(exported((String) urls.get(0)).containsAll(Arrays.asList("ISL_A", "ISL_B")));

        list.getBillList().selectRows(new Object[] {a.getPkValue()});
        Host.itemClick(list, "toolbarap", "btn_export");
        // Download actions accumulate across clicks, so the second export's URL is at index 1;
        // with row a selected, only ISL_A is written.
        assertEquals(Arrays.asList("ISL_A"), exported((String) client.getActions().get("download").get(1)));
    }

    @Test
    void theListShowsTheLogsOfItsModelOnlyAndCannotBeLeftWithoutAModel() throws Exception {
        DynamicObject model = Fixtures.save("bcm_model", "number", "ISM_M" + System.nanoTime());
        DynamicObject otherModel = Fixtures.save("bcm_model", "number", "ISM_X" + System.nanoTime());
        DynamicObject user = Fixtures.save("bos_user", "number", "ISM_U", "name", "Planner");
        DynamicObject mine = Fixtures.save("bcm_intelschedule_log", "model", model, "executor", user, "operationname", "ISM_A");
        Fixtures.save("bcm_intelschedule_log", "model", otherModel, "executor", user, "operationname", "ISM_B");
        ListView list = open(model);
        // Only the log saved under the opened model is listed; ISM_B, saved under the other model,
        // is filtered out.
        assertEquals(Arrays.asList(mine.getPkValue()), list.getBillList().getCurrentListAllRowCollection().stream()
                .map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList()));

        // Clearing the model field is not kept: afterwards the field again holds the model the
        // list was opened with.
        Host.setValue(list, "model", null, -1);
        assertEquals(model.getPkValue(), ((DynamicObject) list.getModel().getValue("model")).getPkValue());
    }
}
