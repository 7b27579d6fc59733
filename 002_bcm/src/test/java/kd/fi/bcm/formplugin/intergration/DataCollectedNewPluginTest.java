package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DataCollectedNewPluginTest {
    @Test
    void clearingLogsNeedsTheFilterAndDropsOnlyTheLogsOfItsScenarioYearAndPeriod() throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
        DynamicObject model = Fixtures.save("bcm_model", "number", "DCN_M" + System.nanoTime(), "reporttype", "1");
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        admin.set("model", model);
        admin.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {admin});
        long scene = member("bcm_scenemembertree", model, "MRpt");
        long year = member("bcm_fymembertree", model, "FY2026");
        long jan = member("bcm_periodmembertree", model, "M_M01");
        long feb = member("bcm_periodmembertree", model, "M_M02");
        long janLog1 = log(model, scene, year, jan);
        long janLog2 = log(model, scene, year, jan);
        long febLog = log(model, scene, year, feb);
        ListShowParameter p = (ListShowParameter) Host.showParameter("DataCollectedNewPlugin");
        p.setCustomParam("modelID", model.getString("id"));
        ListView page = (ListView) Host.open(p, null);
        Host.setValue(page, "model", model.getLong("id"), -1);
        page.drainShown();
        Host.itemClick(page, "toolbarap", "bar_clear");
        List<String> shown = page.drainShown();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).startsWith("tip: "));
        assertTrue(QueryServiceHelper.exists("bcm_datacollectlog", janLog1));

        Host.setValue(page, "scenario", scene, -1);
        Host.setValue(page, "year", year, -1);
        Host.setValue(page, "period", jan, -1);
        page.drainShown();
        Host.itemClick(page, "toolbarap", "bar_clear");
        shown = page.drainShown();
        assertTrue(shown.get(0).startsWith("success: ") && shown.get(0).contains("2"), shown.toString());
        assertFalse(QueryServiceHelper.exists("bcm_datacollectlog", janLog1) || QueryServiceHelper.exists("bcm_datacollectlog", janLog2));
        assertTrue(QueryServiceHelper.exists("bcm_datacollectlog", febLog));
    }

    private static long member(String entity, DynamicObject model, String number) {
        return Fixtures.save(entity, "model", model, "number", number, "name", number, "isleaf", true).getLong("id");
    }

    private static long log(DynamicObject model, long scene, long year, long period) {
        return Fixtures.save("bcm_datacollectlog", "model", model.getLong("id"), "scenario", scene, "fy", year, "period", period).getLong("id");
    }
}
