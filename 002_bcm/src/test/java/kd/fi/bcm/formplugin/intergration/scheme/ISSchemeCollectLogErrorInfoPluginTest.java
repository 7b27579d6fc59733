/*
 * Feeds IntegrationNewServiceHelper.writeErrorLog an IntegrateContext whose custom params hold
 * per-key service counters and failure maps. It checks that the first failing call writes no
 * collect log, and that after the later calls exactly one log exists for the scheme and the
 * execution record is marked failed. The error info page then shows that log's text in a locked
 * field.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.service.IntegrationNewServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.formplugin.Fixtures;

class ISSchemeCollectLogErrorInfoPluginTest {
    @Test
    void onlyTheLastFailingServiceOfAnOrgSchemeAndCurrencyWritesTheFailureLogWhoseErrorThePageShows() throws Exception {
        Fixtures.loadRegistry();
        long model = Fixtures.save("bcm_model", "number", "ISCL_M" + System.nanoTime()).getLong("id");
        long scheme = Fixtures.save("bcm_isscheme", "model", model, "number", "ISCL_S" + System.nanoTime()).getLong("id");
        DynamicObject run = Fixtures.save("bcm_isschemeexecuterec", "scheme", scheme, "collectstatus", 2, "modifydate", new Date());
        // Each pair carries an id and a number for the model, scheme, currency, year, period and
        // org. The org pair's id 10 is what the stored log's org column later holds.
        IntegrateContext ctx = new IntegrateContext(Pair.onePair(model, "M"), Pair.onePair(scheme, "S"), Pair.onePair(7L, "CNY"),
                Pair.onePair(8L, "FY2026"), Pair.onePair(9L, "M_M01"), Pair.onePair(10L, "E01"));
        // The counter key joins org number E01, scheme number S and currency number CNY. The
        // failure counter uses the same key with fail appended.
        String key = "E01SCNY";
        ctx.putCustomParam("servicetotalnum", 2);
        ctx.putCustomParam("servicefailnum", new HashMap<>(singleton(key + "fail", 0)));
        ctx.putCustomParam("servicefailMsg", new HashMap<String, String>());
        ctx.putCustomParam("insertCount", new HashMap<>(singleton(key, 0)));
        // Two services are counted for this key, so one failure alone does not finish it.
        ctx.putCustomParam("servicenum", new HashMap<>(singleton(key, 2)));
        ctx.putCustomParam("currency", Pair.onePair(7L, "CNY"));
        ctx.putCustomParam("log", run);
        ctx.putCustomParam("InsertOlapCount", 3);
        IntegrationNewServiceHelper.writeErrorLog(ctx, "ledger closed");
        QFilter[] ofScheme = new QFilter("scheme", "=", scheme).toArray();
        // After the first failure, no collect log exists for the scheme yet.
        assertFalse(QueryServiceHelper.exists("bcm_isschemecollectlog", ofScheme));

        ctx.putCustomParam("InsertOlapCount", 4);
        IntegrationNewServiceHelper.writeErrorLog(ctx, "no rate");
        // The same message is written twice, and the query below still expects a single log for
        // the scheme.
        IntegrationNewServiceHelper.writeErrorLog(ctx, "no rate");
        DynamicObjectCollection logs = QueryServiceHelper.query("bcm_isschemecollectlog", "id,error,org,currency", ofScheme);
        assertEquals(1, logs.size());
        assertEquals(10L, logs.get(0).getLong("org"));
        // The execution record was created with collectstatus 2 and must now hold the FAIL value.
        assertEquals(CollectStatusEnum.FAIL.getValue(), QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "collectstatus",
                new QFilter("id", "=", run.getLong("id")).toArray()).getInt("collectstatus"));

        FormShowParameter p = Host.showParameter("ISSchemeCollectLogErrorInfoPlugin");
        p.setCustomParam("id", logs.get(0).getLong("id"));
        BaseView view = Host.open(p, Fixtures.openParent());
        // Only the later message, no rate, appears in the page's error text. The first message,
        // ledger closed, is absent.
        assertEquals("集成条数：7:no rate;", view.getModel().getValue("errorinfo"));
        assertFalse(view.getEnableStates().get("errorinfo"));
    }

    /**
     * Builds a mutable one-entry map. The test copies it into a new HashMap before putting it in
     * the context.
     */
    private static <V> Map<String, V> singleton(String key, V value) {
        Map<String, V> m = new HashMap<>();
        m.put(key, value);
        return m;
    }
}
