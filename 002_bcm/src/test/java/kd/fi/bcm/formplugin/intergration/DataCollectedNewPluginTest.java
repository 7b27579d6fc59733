/*
 * Exercises the new data collection page in three ways. First, clearing logs with only the model
 * chosen shows one tip and deletes nothing. Once scenario, year and period are set, clearing
 * reports success with the count 2 and removes only the January logs. Second, a template
 * distributed to a leaf organisation with a READY calculation status shows up as a row with that
 * organisation's number and executestatus "2". Its pagedimmember item then opens the page
 * dimension member form for that template. Third, in that member form, confirming an
 * internal-company member with storagetype "1" keeps the form open and returns nothing.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.formplugin.Fixtures;

class DataCollectedNewPluginTest {
    @Test
    void clearingLogsNeedsTheFilterAndDropsOnlyTheLogsOfItsScenarioYearAndPeriod() throws Exception {
        DynamicObject model = model("DCN_M", "1");
        long scene = member("bcm_scenemembertree", model, "MRpt");
        long year = member("bcm_fymembertree", model, "FY2026");
        long jan = member("bcm_periodmembertree", model, "M_M01");
        long feb = member("bcm_periodmembertree", model, "M_M02");
        // Two logs go in January and one in February. All three share the scenario and year, so
        // only the period separates them.
        long janLog1 = log(model, scene, year, jan);
        long janLog2 = log(model, scene, year, jan);
        long febLog = log(model, scene, year, feb);
        ListShowParameter p = (ListShowParameter) Host.showParameter("DataCollectedNewPlugin");
        p.setCustomParam("modelID", model.getString("id"));
        ListView page = (ListView) Host.open(p, null);
        // The model is set after opening, and the drain that follows discards messages from
        // opening and from that change, so the check below counts only the clear's message.
        Host.setValue(page, "model", model.getLong("id"), -1);
        page.drainShown();
        Host.itemClick(page, "toolbarap", "bar_clear");
        List<String> shown = page.drainShown();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).startsWith("tip: "));
        // The refused clear left the January logs stored.
        assertTrue(QueryServiceHelper.exists("bcm_datacollectlog", janLog1));

        Host.setValue(page, "scenario", scene, -1);
        Host.setValue(page, "year", year, -1);
        Host.setValue(page, "period", jan, -1);
        page.drainShown();
        Host.itemClick(page, "toolbarap", "bar_clear");
        shown = page.drainShown();
        // The success message carries the number of removed logs, 2 for the two January logs. The
        // February log survives because its period differs.
        assertTrue(shown.get(0).startsWith("success: ") && shown.get(0).contains("2"), shown.toString());
        assertFalse(QueryServiceHelper.exists("bcm_datacollectlog", janLog1) || QueryServiceHelper.exists("bcm_datacollectlog", janLog2));
        assertTrue(QueryServiceHelper.exists("bcm_datacollectlog", febLog));
    }

    @Test
    void aCollectionWaitingToRunShowsItsOrganisationAsExecutingAndItsTemplatesPageDimensionMembersOpen() throws Exception {
        // This model uses reporttype "3", where the clearing test used "1".
        DynamicObject model = model("DCR_M", "3");
        long cny = member("bcm_currencymembertree", model, "CNY");
        // The group is a root member (parent 0L, not a leaf) and org is its leaf child. Their
        // longnumbers join member numbers with "!", and both carry the CNY currency.
        DynamicObject group = Fixtures.save("bcm_entitymembertree", "model", model, "number", "DCR_G", "name", "G", "parent", 0L,
                "isleaf", false, "longnumber", "DCR_G", "currency", cny);
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "DCR_C", "name", "C", "parent", group,
                "isleaf", true, "longnumber", "DCR_G!DCR_C", "currency", cny);
        long scene = member("bcm_scenemembertree", model, "MRpt");
        long year = member("bcm_fymembertree", model, "FY2024");
        long jan = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M01", "name", "Jan", "isleaf", true,
                "effmonth", 1, "effday", 1, "expmonth", 1, "expday", 31).getLong("id");
        Fixtures.save("bcm_invchangetype", "model", model, "number", "1", "name", "New", "enable", "1", "isdefault", "1", "change", "1");
        DynamicObject catalog = Fixtures.save("bcm_templatecatalog", "model", model, "number", "DCR_CAT", "name", "Reports", "parent", 0L);
        // The template's own id is only known after the first save. group is therefore set to that
        // id and the template saved a second time.
        DynamicObject template = Fixtures.save("bcm_templateentity", "model", model, "number", "DCR_T", "name", "T", "templatetype", "0",
                "templatecatalog", catalog, "status", "1", "versionnumber", 1, "usage", "1", "isonlyread", false, "effectivedate", new Date(0L),
                "expiringdate", new Date(4102444800000L), "issavebydim", "0", "isdefaulthasauth", true);
        template.set("group", template.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {template});
        // Distributes the template to the leaf organisation, which is the link that makes the page
        // list this organisation for the template.
        Fixtures.save("bcm_distributionentity", "model", model, "template", template, "entity", org, "org", org, "memrangdecombo", 10);
        // Records a READY status for exactly the model, scenario, year, January, organisation and
        // template used below, with 0L as the last argument.
        DataCollectUtil.setCaculateStatus(DataCollectRecordEnum.READY.index, model.getLong("id"), scene, year, jan, org.getLong("id"),
                template.getLong("id"), 0L);

        // Clears this thread's cache, so the page does not reuse anything cached during setup.
        ThreadCache.clear();
        ListShowParameter p = (ListShowParameter) Host.showParameter("DataCollectedNewPlugin");
        p.setAppId("bcm");
        p.setCustomParam("modelID", model.getString("id"));
        ListView page = (ListView) Host.open(p, null);
        Host.setValue(page, "model", model.getLong("id"), -1);
        Host.setValue(page, "scenario", scene, -1);
        Host.setValue(page, "year", year, -1);
        Host.setValue(page, "period", jan, -1);
        assertEquals("DCR_C", page.getModel().getValue("orgnumber", 0));
        // The first grid row holds the leaf organisation DCR_C, and its executestatus is "2" for
        // the READY record stored above.
        assertEquals("2", page.getModel().getValue("executestatus", 0));

        // the template row's page dimension members (bcm_templatepagemember, PageDimMemSetPlugin) show that template
        ((TreeEntryGrid) page.getControl("treeentryentity")).fireRowClick(0);
        // The row click selects row 0 first, so pagedimmember acts on that row's template.
        Host.itemClick(page, "toolbarap", "pagedimmember");
        // reduce((a, b) -> b) keeps the last matching view, which is the member form just opened.
        BaseView members = Host.views().stream().filter(v -> "bcm_templatepagemember".equals(v.getFormId())).reduce((a, b) -> b).get();
        assertEquals(template.getPkValue(), ((DynamicObject) members.getModel().getValue("template")).getPkValue());
    }

    @Test
    void aLabelMemberAmongTheTemplatesPageDimensionMembersKeepsThePageOpenAndReturnsNothing() throws Exception {
        DynamicObject model = model("DCL_M", "1");
        // The member model comes from the InternalCompany dimension's membermodel. The member
        // saved next is marked with storagetype "1", which the test name calls a label.
        DynamicObject ic = Fixtures.save("bcm_dimension", "model", model, "number", "InternalCompany", "membermodel", "bcm_icmembertree");
        DynamicObject label = Fixtures.save("bcm_icmembertree", "model", model, "dimension", ic, "number", "ICL", "name", "ICL",
                "storagetype", "1", "isleaf", true);
        DynamicObject template = Fixtures.save("bcm_templateentity", "model", model, "number", "DCL_T", "name", "T");
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("bcm_templatepagemember");
        p.setCustomParam("modelId", model.getLong("id"));
        p.setCustomParam("pkId", template.getString("id"));
        // orgid is the id of a new entity member and orgnumber is its number, DCL_C.
        p.setCustomParam("orgid", member("bcm_entitymembertree", model, "DCL_C"));
        p.setCustomParam("orgnumber", "DCL_C");
        BaseView members = Fixtures.child(p, parent);
        // The new row gets pagedim through the model. member and id are set straight on the row
        // entity, without going through the model's setValue.
        int row = members.getModel().createNewEntryRow("entryentity");
        members.getModel().setValue("pagedim", "bcm_icmembertree", row);
        members.getModel().getEntryRowEntity("entryentity", row).set("member", label);
        members.getModel().getEntryRowEntity("entryentity", row).set("id", label.getLong("id"));

        Host.click(members, "bar_confirm");
        assertFalse(members.isClosed());
        // Nothing was returned to the parent, which matches the form still being open.
        assertNull(Fixtures.parentOf(parent).returned);
    }

    private static DynamicObject model(String number, String reportType) throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", number + System.nanoTime(), "reporttype", reportType);
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        admin.set("model", model);
        admin.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {admin});
        return model;
    }

    private static long member(String entity, DynamicObject model, String number) {
        // Saves a leaf member whose name equals its number, and returns its id.
        return Fixtures.save(entity, "model", model, "number", number, "name", number, "isleaf", true).getLong("id");
    }

    private static long log(DynamicObject model, long scene, long year, long period) {
        // Logs carry only model, scenario, year and period, which is all the clearing test filters
        // on.
        return Fixtures.save("bcm_datacollectlog", "model", model.getLong("id"), "scenario", scene, "fy", year, "period", period).getLong("id");
    }
}
