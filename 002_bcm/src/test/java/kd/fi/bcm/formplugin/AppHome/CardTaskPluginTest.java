package kd.fi.bcm.formplugin.AppHome;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class CardTaskPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
    }

    /** A catalog of the model handed to (etype, who), with one report task over the template; orgs[i] is complete or not. */
    private static void catalog(DynamicObject model, String etype, long who, long template, Object... orgAndComplete) {
        DynamicObject catalog = Fixtures.save("bcm_taskcatalog", "name", "Month end", "model", model);
        DynamicObject distribution = BusinessDataServiceHelper.newDynamicObject("bcm_userdistribute");
        distribution.set("taskcatalog", catalog.getLong("id"));
        DynamicObject row = distribution.getDynamicObjectCollection("userdisentry").addNew();
        row.set("etype", etype);
        row.set("eusers", who);
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bcm_taskconfig");
        config.set("taskcatalog", catalog.getLong("id"));
        config.set("tasktype", "2");
        config.getDynamicObjectCollection("templates").addNew().set("template", template);
        SaveServiceHelper.save(new DynamicObject[] {distribution, config});
        Fixtures.save("bcm_taskparam", "taskcatalog", catalog.getLong("id"), "year", 11L, "period", 12L, "currency", 13L);
        for (int i = 0; i < orgAndComplete.length; i += 2) {
            Fixtures.save("bcm_taskstatus", "model", model.getLong("id"), "entity", orgAndComplete[i], "template", template,
                    "iscomplete", orgAndComplete[i + 1], "fyear", 11L, "period", 12L, "scene", 14L, "report", 900L);
        }
    }

    private static BaseView openCard(String app) {
        FormShowParameter p = Host.showParameter("CardTaskPlugin");
        p.setAppId(app);
        return Host.open(p, Fixtures.openParent());
    }

    private static Object shown(BaseView card, String key) {
        return card.getControl(key).getClientState().get("text");
    }

    @Test
    void theCardCountsTheUsersReportTasksByOrganisationAsPendingDoneAndAll() {
        long me = RequestContext.get().getCurrUserId();
        DynamicObject model = Fixtures.save("bcm_model", "number", "CTP_M", "reporttype", "1");
        long done = Fixtures.save("bcm_entitymembertree", "name", "Done org").getLong("id");
        long half = Fixtures.save("bcm_entitymembertree", "name", "Half org").getLong("id");
        long open = Fixtures.save("bcm_entitymembertree", "name", "Open org").getLong("id");
        catalog(model, "bos_user", me, 501L, done, true, half, true, open, false);
        catalog(model, "bos_user", me, 502L, done, true, half, false);
        Fixtures.save("bcm_taskstatus", "model", model.getLong("id"), "entity", open, "template", 502L, "iscomplete", true,
                "fyear", 11L, "period", 99L, "scene", 14L, "report", 901L);

        BaseView card = openCard("cm");

        assertEquals("2", shown(card, "pendingnum"));
        assertEquals("3", shown(card, "donenum"));
        assertEquals("5", shown(card, "allnum"));
    }

    @Test
    void onlyCatalogsOfTheAppsModelsHandedToTheUserOrHisGroupsCountAndDoneOpensTheDoneTasks() {
        long me = RequestContext.get().getCurrUserId();
        long group = Fixtures.save("bos_usergroup", "name", "Closers").getLong("id");
        Fixtures.save("bos_usergroupstaff", "usergroup", group, "user", me);
        DynamicObject rpt = Fixtures.save("bcm_model", "number", "CTP_R", "reporttype", "2");
        DynamicObject pub = Fixtures.save("bcm_model", "number", "CTP_P", "reporttype", "3");
        long org = Fixtures.save("bcm_entitymembertree", "name", "Org").getLong("id");
        catalog(rpt, "bos_usergroup", group, 601L, org, true);
        catalog(rpt, "bos_user", me + 1, 602L, org, false);
        catalog(rpt, "bos_usergroup", group + 1, 603L, org, false);
        catalog(pub, "bos_usergroup", group, 604L, org, false);

        BaseView card = openCard("rpt");
        assertEquals("0", shown(card, "pendingnum"));
        assertEquals("1", shown(card, "donenum"));
        assertEquals("1", shown(card, "allnum"));

        AppMenuElement menu = new AppMenuElement();
        menu.setId("menu_mytask");
        menu.setFormId(Fixtures.save("bos_formmeta", "number", "bcm_mytask").getString("id"));
        DynamicObject rptApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter("number", "=", "rpt").toArray());
        String rptId = (rptApp == null ? Fixtures.save("bos_devportal_bizapp", "number", "rpt") : rptApp).getString("id");
        AppMetaServiceHelper.loadAppMetadataById(rptId).getAppMenus().add(menu);
        Host.click(card, "donenum");
        BaseView list = Host.view("menu_mytask" + card.getParentView().getPageId());
        assertEquals("bcm_mytask", list.getFormShowParameter().getFormId());
        assertEquals("done", list.getFormShowParameter().getCustomParam("status"));
    }
}
