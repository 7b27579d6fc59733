/*
 * Opens the collection log list with custom parameters for model, year, period, scenario and one
 * organisation and template number each. It checks that only logs matching all of them are listed,
 * newest collecttime first. Then it deletes a selected row and clears, and checks both the stored
 * logs and the refreshed list. log stores a log together with its own new organisation and
 * template members. rows reads the list's current primary keys as longs.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DataCollectLogPluginTest {
    @Test
    void theLogListShowsTheCollectionPagesDimensionsAndRowsNewestFirstAndDeletesOrClearsThem() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject m = Fixtures.save("bcm_model", "number", "DCL_M" + System.nanoTime(), "reporttype", "1");
        long model = m.getLong("id");
        // Gives the current user an entry in the model's bcm_modelperm before the list is opened.
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        admin.set("model", m);
        admin.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {admin});
        long scene = Fixtures.save("bcm_scenemembertree", "model", model, "number", "MRpt").getLong("id");
        long year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2026").getLong("id");
        long jan = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M01").getLong("id");
        long feb = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M02").getLong("id");
        // Only older and newer match E01, T01 and January. otherOrg differs by organisation and
        // otherPeriod by period. Their times of 1000 to 4000 ms order them, so the expected list
        // is [newer, older], even though otherPeriod has the latest time.
        long older = log(model, scene, year, jan, "E01", "T01", 1000L);
        long newer = log(model, scene, year, jan, "E01", "T01", 2000L);
        long otherOrg = log(model, scene, year, jan, "E02", "T01", 3000L);
        long otherPeriod = log(model, scene, year, feb, "E01", "T01", 4000L);
        ListShowParameter p = (ListShowParameter) Host.showParameter("DataCollectLogPlugin");
        p.setBillFormId("bcm_datacollectlog");
        // The model id is passed as a string, while year, period and scenario go in as long ids.
        p.setCustomParam("KEY_MODEL_ID", String.valueOf(model));
        p.setCustomParam("Year", year);
        p.setCustomParam("Period", jan);
        p.setCustomParam("Scenario", scene);
        p.setCustomParam("orgNumbers", Collections.singletonList("E01"));
        p.setCustomParam("temNumbers", Collections.singletonList("T01"));
        ListView list = (ListView) Host.open(p, null);
        // older and newer each point to a different E01 organisation row, yet both are listed, so
        // the filter matches organisation numbers, not one member id.
        assertEquals(Arrays.asList(newer, older), rows(list));

        list.getBillList().selectRows(new Object[] {older});
        Host.itemClick(list, "toolbarap", "delete");
        assertTrue(list.drainShown().contains("success: 删除成功"));
        // Deleting the selected row removes the stored log, shows the success tip and drops the
        // row from the list.
        assertFalse(QueryServiceHelper.exists("bcm_datacollectlog", older));
        assertEquals(Collections.singletonList(newer), rows(list));

        // Clear removes every log of the model, including otherOrg and otherPeriod, which were
        // never listed. The next check uses a model-only filter for that reason.
        Host.itemClick(list, "toolbarap", "clear");
        assertFalse(QueryServiceHelper.exists("bcm_datacollectlog", new QFilter("model", "=", model).toArray()));
        assertTrue(rows(list).isEmpty());
    }

    /**
     * Each call saves a new entity member and a new template row, so two calls with the same
     * numbers give distinct member ids that share a number.
     */
    private static long log(long model, long scene, long year, long period, String org, String tpl, long time) {
        return Fixtures.save("bcm_datacollectlog", "model", model, "scenario", scene, "fy", year, "period", period,
                "org", Fixtures.save("bcm_entitymembertree", "model", model, "number", org),
                "template", Fixtures.save("bcm_templateentity", "model", model, "number", tpl), "collecttime", new Date(time)).getLong("id");
    }

    /**
     * Keys go through String.valueOf before Long.valueOf, so this works whether the list returns
     * them as Long or as String.
     */
    private static List<Long> rows(ListView list) {
        return list.getBillList().getCurrentListAllRowCollection().stream().map(ListSelectedRow::getPrimaryKeyValue)
                .map(pk -> Long.valueOf(String.valueOf(pk))).collect(Collectors.toList());
    }
}
