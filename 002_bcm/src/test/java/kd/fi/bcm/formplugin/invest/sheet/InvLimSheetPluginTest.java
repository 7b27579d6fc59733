/*
 * Checks the investment elimination sheet form opened from a list page with a serialized report
 * postman. The setup saves a sheet entity whose data is a serialized SpreadManager; cell (2, 1) of
 * its first sheet carries name and number user objects. label reads that cell's displayed value
 * from the first plugin's spread model. The form is expected to show number and name together at
 * first, then only the number or only the name after the matching toolbar item. When the stored
 * sheet has been deleted, refresh is expected to close the form and report an error to the list
 * page.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;

class InvLimSheetPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    private static Object label(BaseView view) {
        // Casts the first plug-in of the view to InvLimSheetPlugin, so the call fails if another
        // plug-in comes first.
        return ((InvLimSheetPlugin) view.getPlugIns().get(0)).getSpreadModel().getBook().getSheet(0).getCell(2, 1).getValue();
    }

    @Test
    void theSheetShowsItsRowLabelsAsChosenAndADeletedSheetSendsTheUserBackToTheList() {
        long model = Fixtures.save("bcm_model", "number", "ILS_M" + System.nanoTime()).getLong("id");
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "ILS_S", "name", "Actual");
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024", "name", "2024");
        DynamicObject period = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M12", "name", "Dec");
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "ILS_O", "name", "Group");
        SpreadManager sm = new SpreadManager("ILS", null);
        // Cell (2, 1) of the first sheet carries the name and number that the toolbar items switch
        // between.
        sm.getBook().getSheet(0).getCell(2, 1).setUserObject("name", "Long-term equity");
        sm.getBook().getSheet(0).getCell(2, 1).setUserObject("number", "1511");
        DynamicObject sheet = Fixtures.save("bcm_invlimsheetentity", "model", model, "name", "Equity sheet", "from", "1",
                "data", JsonSerializerUtil.toJson(sm), "entity", org, "scenario", scenario, "year", year, "period", period);
        // The postman bundles the entity, scenario, year and period ids with the model and pairs
        // the sheet id; it is byte-serialized into the reportpostman custom parameter.
        ReportPostmanByEntity postman = new ReportPostmanByEntity(org.getLong("id"), scenario.getLong("id"), year.getLong("id"),
                period.getLong("id"), 0L, model);
        postman.addPair(0L, sheet.getLong("id"));
        postman.addReportListId(sheet.getLong("id"));
        BaseView list = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("bcm_invlimsheet");
        p.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
        // Both listPageID and pageId point to the list, which is the page expected to receive the
        // activation and error once the sheet is gone.
        p.setCustomParam("listPageID", list.getPageId());
        p.setCustomParam("pageId", list.getPageId());
        p.setCustomParam("yearNum", "FY2024");
        p.setCustomParam("periodNum", "M12");
        p.setCustomParam("entityNumber", "ILS_O");
        p.setCustomParam("entityName", "Group");
        BaseView view = Host.open(p, list);
        assertEquals("1511 Long-term equity", label(view));

        // btn_row_number switches the label to the number alone, btn_row_name to the name alone,
        // from the initial number and name form 1511 Long-term equity.
        Host.itemClick(view, "toolbarap", "btn_row_number");
        assertEquals("1511", label(view));
        Host.itemClick(view, "toolbarap", "btn_row_name");
        assertEquals("Long-term equity", label(view));

        DeleteServiceHelper.delete("bcm_invlimsheetentity", new Object[] {sheet.getPkValue()});
        // Clears earlier list messages so only those caused by the refresh are compared.
        list.drainShown();
        Host.itemClick(view, "toolbarap", "btn_refresh");
        assertTrue(view.isClosed());
        // The list is expected to receive an activated event first and then the error saying the
        // sheet is gone.
        assertEquals(Arrays.asList("activated", "error: 底稿不存在或已删除，请重新生成！"), list.drainShown());
    }
}
