/*
 * Tests the task card on an app home page: its pending, done and all counts, and the pages its
 * counts open. catalog builds a catalog handed to a user or group, with a report task config over
 * one template, its task parameters and one task status per organisation. menu registers a menu on
 * an app so that a click can open a form as that menu, and openCard opens the card under a parent
 * home view of the same app. Assertions read the text client state of the card's labels, and look
 * up opened pages by menu id plus the parent's page id.
 */
package kd.fi.bcm.formplugin.AppHome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

class CardTaskPluginTest {
    /** The year, period, currency and scenario of the catalogs' report tasks (ids as long as the store's). */
    private static final long YEAR = 9_000_000_011L, PERIOD = 9_000_000_012L, CURRENCY = 9_000_000_013L, SCENE = 9_000_000_014L;

    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /** A catalog of the model handed to (etype, who), with one report task over the template; orgs[i] is complete or not. */
    private static DynamicObject catalog(DynamicObject model, String etype, long who, long template, Object... orgAndComplete) {
        DynamicObject catalog = Fixtures.save("bcm_taskcatalog", "name", "Month end", "model", model);
        DynamicObject distribution = BusinessDataServiceHelper.newDynamicObject("bcm_userdistribute");
        distribution.set("taskcatalog", catalog.getLong("id"));
        // One distribution row: etype names the kind of receiver (bos_user or bos_usergroup) and
        // eusers holds its id.
        DynamicObject row = distribution.getDynamicObjectCollection("userdisentry").addNew();
        row.set("etype", etype);
        row.set("eusers", who);
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bcm_taskconfig");
        config.set("taskcatalog", catalog.getLong("id"));
        config.set("tasktype", "2");
        config.getDynamicObjectCollection("templates").addNew().set("template", template);
        // The distribution and the config are saved together after the catalog, so both can point
        // at its id.
        SaveServiceHelper.save(new DynamicObject[] {distribution, config});
        Fixtures.save("bcm_taskparam", "taskcatalog", catalog.getLong("id"), "year", YEAR, "period", PERIOD, "currency", CURRENCY);
        for (int i = 0; i < orgAndComplete.length; i += 2) {
            // Every status uses the same year and period as the parameters, the fixed scenario and
            // report 900.
            Fixtures.save("bcm_taskstatus", "model", model.getLong("id"), "entity", orgAndComplete[i], "template", template,
                    "iscomplete", orgAndComplete[i + 1], "fyear", YEAR, "period", PERIOD, "scene", SCENE, "report", 900L);
        }
        return config;
    }

    /** A menu of the app opening the form (the card opens its pages as the app's menus). */
    private static void menu(String app, String menuId, String formId) {
        AppMenuElement menu = new AppMenuElement();
        menu.setId(menuId);
        // The menu's form id is the id of a bos_formmeta record saved under the form's number.
        menu.setFormId(Fixtures.save("bos_formmeta", "number", formId).getString("id"));
        DynamicObject found = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter("number", "=", app).toArray());
        // An existing app record with that number is reused, otherwise one is created; the menu is
        // then added to that app's loaded menus.
        String appId = (found == null ? Fixtures.save("bos_devportal_bizapp", "number", app) : found).getString("id");
        AppMetaServiceHelper.loadAppMetadataById(appId).getAppMenus().add(menu);
    }

    /** The card on a home page of the app (the pages it opens show under that page, in its app). */
    private static BaseView openCard(String app) {
        FormShowParameter p = Host.showParameter("CardTaskPlugin");
        p.setAppId(app);
        BaseView home = Fixtures.openParent();
        // The parent view is given the same app id, so pages the card opens are placed in that
        // app.
        home.getFormShowParameter().setAppId(app);
        return Host.open(p, home);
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
        // Statuses per organisation and template: 501 is complete for done and half and open for
        // open, 502 is complete for done and open for half; that is 3 complete and 2 open out of
        // 5.
        catalog(model, "bos_user", me, 501L, done, true, half, true, open, false);
        catalog(model, "bos_user", me, 502L, done, true, half, false);
        // A complete status in period 99 does not match the catalog's period, so the expected
        // counts stay 2, 3 and 5.
        Fixtures.save("bcm_taskstatus", "model", model.getLong("id"), "entity", open, "template", 502L, "iscomplete", true,
                "fyear", YEAR, "period", 99L, "scene", SCENE, "report", 901L);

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
        // Of these, only the first catalog counts: 602 and 603 go to another user and another
        // group, and 604 is on the CTP_P model, which the card in app rpt leaves out.
        catalog(rpt, "bos_usergroup", group, 601L, org, true);
        catalog(rpt, "bos_user", me + 1, 602L, org, false);
        catalog(rpt, "bos_usergroup", group + 1, 603L, org, false);
        catalog(pub, "bos_usergroup", group, 604L, org, false);

        BaseView card = openCard("rpt");
        assertEquals("0", shown(card, "pendingnum"));
        assertEquals("1", shown(card, "donenum"));
        assertEquals("1", shown(card, "allnum"));

        // The menu is registered after the counts are read and before the click that needs it.
        menu("rpt", "menu_mytask", "bcm_mytask");
        Host.click(card, "donenum");
        // The opened page is looked up by the menu id joined to the card's parent page id.
        BaseView list = Host.view("menu_mytask" + card.getParentView().getPageId());
        assertEquals("bcm_mytask", list.getFormShowParameter().getFormId());
        assertEquals("done", list.getFormShowParameter().getCustomParam("status"));
    }

    @Test
    void thePendingCountOpensTheTaskPageWhereThePendingOrganisationsReportIsOpenedAndItsTaskCompleted() {
        long me = RequestContext.get().getCurrUserId();
        // The reporttype "12" model is the one the card in app fidm counts.
        DynamicObject model = Fixtures.save("bcm_model", "number", "CTP_F", "reporttype", "12");
        // the members of the year, period, currency and scenario ids the catalog's tasks are in
        Object[][] dims = {{"Year", "FY", "bcm_fymembertree", YEAR, "FY2024"}, {"Period", "P", "bcm_periodmembertree", PERIOD, "M_M01"},
                {"Currency", "C", "bcm_currencymembertree", CURRENCY, "CNY"}, {"Scenario", "S", "bcm_scenemembertree", SCENE, "MRpt"}};
        // Each row saves a dimension and one member under the fixed id used by the catalog's
        // tasks.
        for (Object[] d : dims) {
            DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", d[0], "name", d[0], "shortnumber", d[1]);
            Fixtures.save((String) d[2], "id", d[3], "model", model, "dimension", dim, "number", d[4], "name", d[4]);
        }
        DynamicObject entity = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "shortnumber", "E");
        // The group organisation and South Co carry the task currency, and South Co sits under the
        // group; North Co has neither.
        DynamicObject group = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", entity, "number", "G01", "name", "Group",
                "currency", CURRENCY);
        DynamicObject north = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", entity, "number", "C01", "name", "North Co");
        DynamicObject south = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", entity, "number", "C02", "name", "South Co",
                "currency", CURRENCY, "parent", group);
        String sheet = JsonSerializerUtil.toJson(new SpreadManager("T_BS", null));
        DynamicObject bs = Fixtures.save("bcm_templateentity", "model", model, "number", "T_BS", "name", "Balance sheet", "templatetype", "0",
                "rptdata", sheet, "rptspreadjson", "{\"sheets\":{\"T_BS\":{}}}");
        // North Co's task is complete and South Co's is pending, so only South Co should be
        // offered.
        DynamicObject config = catalog(model, "bos_user", me, bs.getLong("id"), north.getLong("id"), true, south.getLong("id"), false);
        // South Co's saved report, which its pending task is over
        DynamicObject report = Fixtures.save("bcm_reportentity", "model", model, "entity", south, "template", bs, "scene", SCENE,
                "fyear", YEAR, "period", PERIOD, "currency", CURRENCY, "reportstatus", "B");
        // South Co's task status is pointed at its saved report, which clicking its tree node
        // should open.
        DynamicObject status = BusinessDataServiceHelper.loadSingle("bcm_taskstatus", "report",
                new QFilter("entity", "=", south.getLong("id")).and("template", "=", bs.getLong("id")).toArray());
        status.set("report", report.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {status});
        String node = config.get("taskcatalog") + "_" + config.getPkValue() + "_"; // as the tree builder names an organisation's node

        // fidm: an app whose models no other test hands tasks to
        BaseView card = openCard("fidm");
        menu("fidm", "menu_executetask", "bcm_executetask");
        Host.click(card, "pendingnum");
        BaseView page = Host.view("menu_executetask" + card.getParentView().getPageId());
        TreeView tree = page.getControl("tasktree");
        // The tree lists the pending South Co and not the completed North Co.
        assertTrue(tree.toString().contains(node + south.getLong("id") + " South Co"), tree.toString());
        assertFalse(tree.toString().contains(node + north.getLong("id")), tree.toString());

        // The node click runs inside a request on the task page, as a client click would.
        Host.inRequest(page, () -> tree.fireTreeNodeClick(null, node + south.getLong("id")));
        Host.settle(); // the client selects the report tab
        String shown = Host.print(page);
        // The report tab's key joins South Co's id and the template id with a bar.
        assertTrue(shown.contains("key=" + south.getLong("id") + "|" + bs.getLong("id") + ", name=Balance sheet"), shown);
        Host.itemClick(page, "toolbarap", "btn_alltaskcompleted");

        // After all tasks are completed, South Co leaves the tree and a fresh card counts 0
        // pending and 2 done out of 2.
        assertFalse(tree.toString().contains(node + south.getLong("id")), tree.toString());
        BaseView again = openCard("fidm");
        assertEquals("0", shown(again, "pendingnum"));
        assertEquals("2", shown(again, "donenum"));
        assertEquals("2", shown(again, "allnum"));
    }
}
