/*
 * Drives the report list and the report pages through Host, against a model seeded for the current
 * user. The user gets the model permission, and the model has Entity and Currency dimensions and a
 * group entity with one company below it. seed must run first, because it fills the shared fields
 * that the tests and the postman and openReport helpers read. postman also stores a template
 * holding a given spread, which fills the template field used for tab keys. The tests cover the
 * list's organisation tree, a consolidation list row for a distributed template, one tab per
 * template, save and reopen of an entered value, refusal of a paste batch, and a consolidated page
 * opened with no report.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/** The report list opens on its organisation tree; the report page it opens builds one tab per template of the organisation. */
class ReportListAndProcessTest {
    /**
     * These fields are filled by seed and stay valid for one test only.
     */
    private DynamicObject model;
    private DynamicObject group;
    private DynamicObject company;
    private DynamicObject cny;
    /**
     * This field is set only by postman, so tests read it after calling postman.
     */
    private DynamicObject template;

    /**
     * u prefixes the model and entity numbers; callers add a nanoTime suffix so that records saved
     * by earlier tests do not clash.
     */
    private void seed(String u) throws Exception {
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        model = Fixtures.save("bcm_model", "number", u, "shownumber", u, "reporttype", "1");
        // The model permission lists the current user in its entry, so the pages show this model
        // to that user.
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        admin.set("model", model);
        admin.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {admin});
        DynamicObject entity = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "shortnumber", "E");
        DynamicObject currency = Fixtures.save("bcm_dimension", "model", model, "number", "Currency", "name", "Currency", "shortnumber", "C");
        // The DC member is later found by its number when the consolidation list's currency is
        // set.
        Fixtures.save("bcm_currencymembertree", "model", model, "dimension", currency, "number", "DC", "name", "Default");
        cny = Fixtures.save("bcm_currencymembertree", "model", model, "dimension", currency, "number", "CNY", "name", "Yuan");
        // The unsaved scheme with id 0 is set on the group as its consolidation scheme until a
        // test replaces it.
        DynamicObject noScheme = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
        noScheme.set("id", 0L);
        // The group is a non-leaf root (parent 0). The company's long number joins both numbers
        // with "!", for example "RLT1_G!RLT1_C".
        group = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", entity, "number", u + "_G", "name", "Group",
                "parent", 0L, "isleaf", false, "storagetype", "1", "cslscheme", noScheme, "currency", cny, "longnumber", u + "_G");
        company = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", entity, "number", u + "_C", "name", "Company",
                "parent", group, "isleaf", true, "storagetype", "1", "currency", cny, "longnumber", u + "_G!" + u + "_C");
    }

    @Test
    void theReportListOpensOnTheOrganisationsOfTheModel() throws Exception {
        seed("RLT" + System.nanoTime());
        // This user-selection record for the CM application is dated just after now, so the list
        // is expected to open on this model. It is deleted in finally.
        Fixtures.save("bcm_userselect", "model", model.getLong("id"), "modifier", RequestContext.get().getCurrUserId(),
                "application", ApplicationTypeEnum.CM.index, "modifydate", new Date(System.currentTimeMillis() + 1), "formid", " ");
        try {
            BaseView list = Host.open("bcm_report_list");

            TreeView tree = list.getControl("treeview_entity");
            // The list is expected to open on the entity tab.
            assertEquals("tabpageap_entity", ((Tab) list.getControl("tabap")).getCurrentTab());
            // The group is expected to show exactly one child, the company.
            assertEquals(Arrays.asList(company.getString("id")), Arrays.asList(tree.getShownChildren(group.getString("id")).stream()
                    .map(n -> n.getId()).toArray()));
        } finally {
            // The user's choice of this model would carry over to other tests.
            DeleteServiceHelper.delete("bcm_userselect", new QFilter("model", "=", model.getLong("id")).toArray());
        }
    }

    @Test
    void theConsolidationListListsTheFocusedReadWriteOrganisationsTemplatesOfACatalogSavedWithNoType() throws Exception {
        String u = "RLR" + System.nanoTime();
        seed(u);
        Fixtures.save("bcm_userselect", "model", model.getLong("id"), "modifier", RequestContext.get().getCurrUserId(),
                "application", ApplicationTypeEnum.CM.index, "modifydate", new Date(System.currentTimeMillis() + 1), "formid", " ");
        DynamicObject view = Fixtures.save("bcm_cslscheme", "model", model, "number", "DefaultScheme", "name", "Default view",
                "nodetype", "1", "isenable", true, "islegalorgview", true);
        // Both entities are moved onto the enabled legal view and saved again, so the list can be
        // filtered by that view.
        group.set("cslscheme", view);
        company.set("cslscheme", view);
        SaveServiceHelper.save(new DynamicObject[] {group, company});
        // Each row gives a dimension number, its short number, the member entity and the member
        // number. Every member is valid from 1 January to 31 January.
        Object[][] dims = {{"Scenario", "S", "bcm_scenemembertree", "MRpt"}, {"Year", "FY", "bcm_fymembertree", "FY2024"},
                {"Period", "P", "bcm_periodmembertree", "M_M01"}};
        Map<String, DynamicObject> members = new HashMap<>();
        for (Object[] d : dims) {
            DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", d[0], "name", d[0], "shortnumber", d[1]);
            members.put((String) d[0], Fixtures.save((String) d[2], "model", model, "dimension", dim, "number", d[3], "name", d[3],
                    "effmonth", 1, "effday", 1, "expmonth", 1, "expday", 31));
        }
        // The catalog is a root catalog (parent 0).
        DynamicObject catalog = Fixtures.save("bcm_templatecatalog", "model", model, "number", "CAT01", "name", "Reports", "parent", 0L);
        DynamicObject bs = Fixtures.save("bcm_templateentity", "model", model, "number", u + "_BS", "name", "Balance sheet",
                "templatetype", "0", "templatecatalog", catalog, "status", "1", "usage", "1", "isdefaulthasauth", true,
                "versionnumber", BigDecimal.ONE);
        // The template's group is its own id, which is only known after the first save, so it is
        // saved a second time.
        bs.set("group", bs.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {bs});
        // The template is distributed to the group entity.
        Fixtures.save("bcm_distributionentity", "model", model, "template", bs, "entity", group, "memrangdecombo", 50);
        try {
            FormShowParameter p = Host.showParameter("bcm_report_list");
            p.setAppId("cm");
            BaseView list = Host.open(p, null);
            // The view, the combofield value "me", scenario, year, period and currency are set one
            // at a time through the form, as a user would.
            Host.setValue(list, "cslscheme", view.getLong("id"), -1);
            Host.setValue(list, "combofield", "me", -1);
            for (String key : new String[] {"Scenario", "Year", "Period"}) {
                // The field keys are the lower-case dimension names.
                Host.setValue(list, "Scenario".equals(key) ? "scenario" : key.toLowerCase(), members.get(key).getLong("id"), -1);
            }
            // The currency field gets the DC member, which is looked up by model and number.
            Host.setValue(list, "currency", BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id",
                    new QFilter("model", "=", model.getLong("id")).and("number", "=", "DC").toArray()).getLong("id"), -1);

            // A list row for the group and the template is expected to have been stored; the
            // printed page is the failure message.
            assertTrue(BusinessDataServiceHelper.loadSingle("bcm_reportlistentity", "id", new QFilter("entity", "=", group.getLong("id"))
                    .and("template", "=", bs.getLong("id")).toArray()) != null, Host.print(list));
        } finally {
            DeleteServiceHelper.delete("bcm_userselect", new QFilter("model", "=", model.getLong("id")).toArray());
        }
    }

    @Test
    void theReportPageBuildsATabForEachTemplateOfTheOrganisationAndSelectsTheFirst() throws Exception {
        seed("RPT" + System.nanoTime());
        DynamicObject bs = Fixtures.save("bcm_templateentity", "model", model, "number", "T_BS", "name", "Balance sheet", "templatetype", "0");
        DynamicObject is = Fixtures.save("bcm_templateentity", "model", model, "number", "T_IS", "name", "Income statement", "templatetype", "0");
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "MRpt", "name", "Actual");
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2026", "name", "2026");
        DynamicObject period = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M06", "name", "June");
        // The postman names company, scenario, year and period ids, a currency id of 0, and the
        // model, and it carries one pair per template.
        ReportPostmanByEntity postman = new ReportPostmanByEntity(company.getLong("id"), scenario.getLong("id"), year.getLong("id"),
                period.getLong("id"), 0L, model.getLong("id"));
        postman.addPair(bs.getLong("id"), null);
        postman.addPair(is.getLong("id"), null);
        FormShowParameter p = Host.showParameter("bcm_cslreportprocess");
        p.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        p.setCustomParam("processtype", "rpt");
        // The postman is handed to the page as a byte-serialized custom parameter.
        p.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));

        BaseView page = Host.open(p, Fixtures.openParent());

        // A tab key is the org id and the template id joined by "|", for example "101|202". The
        // first template added is expected to be selected.
        String first = company.getLong("id") + "|" + bs.getLong("id");
        assertEquals(first, ((Tab) page.getControl("reporttab")).getCurrentTab());
        String shown = Host.print(page);
        // The printed page is expected to list a key and a name for each tab.
        assertTrue(shown.contains("key=" + first + ", name=Balance sheet"), shown);
        assertTrue(shown.contains("key=" + company.getLong("id") + "|" + is.getLong("id") + ", name=Income statement"), shown);
        // Its templates hold no sheet: the page's pending tab select must not be answered by a later test's settle.
        Host.close(page);
    }

    @Test
    void aValueEnteredOnTheReportIsSavedAndShownWhenTheReportOpensAgain() throws Exception {
        String u = "RPS" + System.nanoTime();
        seed(u);
        // The sheet has a text label at row 1, column 0 and a data cell beside it at row 1, column
        // 1.
        SpreadManager sm = new SpreadManager("T_BS", null);
        sm.getBook().getSheet(0).getCell(1, 0).setValue("Cash");
        Cell cash = sm.getBook().getSheet(0).getCell(1, 1);
        // The cell is marked as an md data domain cell and gets an Account member.
        cash.setMdDataDomain(true);
        cash.addDim2UserObject(new DimMember("Cash", "A001", "Cash", new Dimension("Account", "Account", "Account")));
        // postman stores this spread in the template, so the tab key can only be built after it
        // returns.
        ReportPostmanByEntity postman = postman(sm);
        String tab = company.getLong("id") + "|" + template.getLong("id");

        BaseView page = openReport(postman, tab);
        Map<String, Object> values = new HashMap<>();
        // The edit sends one updateValue action for row 1, column 1 with value 123.45.
        values.put("values", Collections.singletonList(JSON.parseObject("{\"r\":1,\"c\":1,\"v\":123.45}")));
        Host.spreadAction(page, "report", "updateValue", values);
        // Settling lets the save run to its end before the shown messages are drained; a
        // save-success message is expected.
        Host.itemClick(page, "toolbarap", "btn_save");
        Host.settle();
        assertTrue(page.drainShown().stream().anyMatch(s -> s.contains("保存成功")));
        Host.close(page);

        // The page is reopened from the same postman and tab, and the stored value is expected to
        // reach the client.
        String shown = Host.print(openReport(postman, tab));
        assertTrue(shown.contains("{r=1, c=1, v=123.45}"), shown);
    }

    @Test
    void aPastedBatchIsRefusedWhenACellAfterAnEditableOneIsReadOnly() throws Exception {
        seed("RPR" + System.nanoTime());
        SpreadManager sm = new SpreadManager("T_BS", null);
        // Rows 1 and 2 of column 1 both become data cells with the same Account member.
        for (int r = 1; r <= 2; r++) {
            Cell cell = sm.getBook().getSheet(0).getCell(r, 1);
            cell.setMdDataDomain(true);
            cell.addDim2UserObject(new DimMember("Cash", "A001", "Cash", new Dimension("Account", "Account", "Account")));
        }
        // Only row 2's cell gets the user object "r" set to 1; the test expects this to refuse the
        // batch that also holds row 1.
        sm.getBook().getSheet(0).getCell(2, 1).setUserObject("r", 1);
        ReportPostmanByEntity postman = postman(sm);

        BaseView page = openReport(postman, company.getLong("id") + "|" + template.getLong("id"));
        SpreadPostDataInfo paste = new SpreadPostDataInfo();
        // Each pasted value is parsed into a LinkedHashMap, so the r, c and v keys keep their
        // order; row 1 comes before row 2.
        paste.put("values", JSON.parseArray("[{\"r\":1,\"c\":1,\"v\":1},{\"r\":2,\"c\":1,\"v\":2}]", LinkedHashMap.class));
        // A one-element array lets the lambda store its result.
        boolean[] accepted = {true};
        // The event is fired inside the page's request through its first plug-in; the boolean
        // result is the answer, and false means the batch was refused.
        Host.inRequest(page, () -> accepted[0] = ((SpreadBasePlugin) page.getPlugIns().get(0))
                .fireBeforeEvent(new NotifyEvent(ActionName.UPDATE_MULVALUE.name(), null, paste)));
        assertFalse(accepted[0]);
        Host.close(page);
    }

    @Test
    void theConsolidatedReportPageOpensOnTheModelWithNoReportHandedToIt() throws Exception {
        seed("RPC" + System.nanoTime());
        // The page is opened by plugin name with only the model id, so there is no postman to
        // build tabs from.
        FormShowParameter p = Host.showParameter("CslReportProcessPlugin");
        p.setCustomParam("model", model.getLong("id"));

        BaseView page = Host.open(p, Fixtures.openParent());

        // The page is expected to stay open and to hold zero report tabs.
        assertTrue(!page.isClosed());
        assertEquals(0, ((CslReportProcessPlugin) page.getPlugIns().get(0)).getReportTabInfoManager().getTabCount());
    }

    /** The members a report page needs and a template holding the sheet, handed to the page for the company. */
    private ReportPostmanByEntity postman(SpreadManager sm) {
        // Each row gives a dimension number, the member entity and the member number. Each
        // dimension's short number equals its number.
        Object[][] members = {{"Account", "bcm_accountmembertree", "A001"}, {"Period", "bcm_periodmembertree", "M_M01"},
                {"Year", "bcm_fymembertree", "FY2024"}, {"Process", "bcm_processmembertree", "EIRpt"},
                {"AuditTrail", "bcm_audittrialmembertree", "EntityInput"}};
        Map<String, DynamicObject> byNumber = new HashMap<>();
        for (Object[] m : members) {
            DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", m[0], "name", m[0], "shortnumber", m[0]);
            // Members are stored by their number, so later lookups use "FY2024" and "M_M01".
            byNumber.put((String) m[2], Fixtures.save((String) m[1], "model", model, "dimension", dim, "number", m[2], "name", m[2],
                    "parent", 0L, "isleaf", true, "storagetype", "1"));
        }
        DynamicObject sceneDim = Fixtures.save("bcm_dimension", "model", model, "number", "Scenario", "name", "Scenario", "shortnumber", "S");
        // The scenario is built by hand because it needs a sceneperiod entry pointing at the M_M01
        // period.
        DynamicObject scenario = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
        scenario.set("model", model);
        scenario.set("dimension", sceneDim);
        scenario.set("number", "MRpt");
        scenario.set("name", "Monthly");
        scenario.getDynamicObjectCollection("sceneperiod").addNew().set("fbasedataid", byNumber.get("M_M01"));
        SaveServiceHelper.save(new DynamicObject[] {scenario});
        // The template stores the same serialized spread as both data and rptdata, and its sheet
        // JSON names the T_BS sheet. This also fills the shared template field.
        template = Fixtures.save("bcm_templateentity", "model", model, "number", "T_BS", "name", "Balance sheet",
                "templatetype", "0", "status", "1", "versionnumber", BigDecimal.ONE, "modifytime", new Date(),
                "data", JsonSerializerUtil.toJson(sm), "rptdata", JsonSerializerUtil.toJson(sm), "rptspreadjson", "{\"sheets\":{\"T_BS\":{}}}");
        // The postman points at company, scenario, FY2024, M_M01, CNY and the model, with one pair
        // for the new template.
        ReportPostmanByEntity postman = new ReportPostmanByEntity(company.getLong("id"), scenario.getLong("id"),
                byNumber.get("FY2024").getLong("id"), byNumber.get("M_M01").getLong("id"), cny.getLong("id"), model.getLong("id"));
        postman.addPair(template.getLong("id"), null);
        return postman;
    }

    /** The report page of the postman, its tab selected as the client selects it. */
    private BaseView openReport(ReportPostmanByEntity postman, String tab) {
        FormShowParameter p = Host.showParameter("bcm_cslreportprocess");
        p.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        p.setCustomParam("processtype", "rpt");
        p.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
        BaseView page = Host.open(p, Fixtures.openParent());
        ((Tab) page.getControl("reporttab")).fireTabSelect(tab);
        Host.settle();
        return page;
    }
}
