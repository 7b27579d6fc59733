package kd.fi.bcm.formplugin.AppHome;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class CardTaskPluginTest {
    @Test
    void theCardCountsTheUsersReportTasksByOrganisationAsPendingDoneAndAll() throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
        long me = RequestContext.get().getCurrUserId();
        DynamicObject model = Fixtures.save("bcm_model", "number", "CTP_M", "reporttype", "1");
        DynamicObject catalog = Fixtures.save("bcm_taskcatalog", "name", "Month end", "model", model);
        DynamicObject distribution = BusinessDataServiceHelper.newDynamicObject("bcm_userdistribute");
        distribution.set("taskcatalog", catalog.getLong("id"));
        DynamicObject row = distribution.getDynamicObjectCollection("userdisentry").addNew();
        row.set("etype", "bos_user");
        row.set("eusers", me);
        SaveServiceHelper.save(new DynamicObject[] {distribution});
        Fixtures.save("bcm_taskparam", "taskcatalog", catalog.getLong("id"), "year", 11L, "period", 12L, "currency", 13L);
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bcm_taskconfig");
        config.set("taskcatalog", catalog.getLong("id"));
        config.set("name", "Reports");
        config.set("tasktype", "2");
        config.getDynamicObjectCollection("templates").addNew().set("template", 501L);
        config.getDynamicObjectCollection("templates").addNew().set("template", 502L);
        SaveServiceHelper.save(new DynamicObject[] {config});
        long done = Fixtures.save("bcm_entitymembertree", "name", "Done org").getLong("id");
        long half = Fixtures.save("bcm_entitymembertree", "name", "Half org").getLong("id");
        long open = Fixtures.save("bcm_entitymembertree", "name", "Open org").getLong("id");
        Object[][] statuses = {{done, 501L, true}, {done, 502L, true}, {half, 501L, true}, {half, 502L, false}, {open, 501L, false}};
        for (Object[] s : statuses) {
            Fixtures.save("bcm_taskstatus", "model", model.getLong("id"), "entity", s[0], "template", s[1], "iscomplete", s[2],
                    "fyear", 11L, "period", 12L, "scene", 14L, "report", 900L);
        }
        Fixtures.save("bcm_taskstatus", "model", model.getLong("id"), "entity", open, "template", 501L, "iscomplete", true,
                "fyear", 11L, "period", 99L, "scene", 14L, "report", 901L);

        BaseView home = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("CardTaskPlugin");
        p.setAppId("cm");
        BaseView card = Host.open(p, home);

        assertEquals("2", card.getControl("pendingnum").getClientState().get("text"));
        assertEquals("1", card.getControl("donenum").getClientState().get("text"));
        assertEquals("3", card.getControl("allnum").getClientState().get("text"));
    }
}
