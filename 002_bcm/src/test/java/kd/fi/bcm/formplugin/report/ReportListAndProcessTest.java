package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;

/** The report list opens on its organisation tree; the report page it opens builds one tab per template of the organisation. */
class ReportListAndProcessTest {
    private DynamicObject model;
    private DynamicObject group;
    private DynamicObject company;

    private void seed(String u) throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        model = Fixtures.save("bcm_model", "number", u, "shownumber", u, "reporttype", "1");
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        admin.set("model", model);
        admin.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {admin});
        DynamicObject entity = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "shortnumber", "E");
        DynamicObject currency = Fixtures.save("bcm_dimension", "model", model, "number", "Currency", "name", "Currency", "shortnumber", "C");
        Fixtures.save("bcm_currencymembertree", "model", model, "dimension", currency, "number", "DC", "name", "Default");
        DynamicObject cny = Fixtures.save("bcm_currencymembertree", "model", model, "number", "CNY", "name", "Yuan");
        DynamicObject noScheme = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
        noScheme.set("id", 0L);
        group = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", entity, "number", u + "_G", "name", "Group",
                "parent", 0L, "isleaf", false, "storagetype", "1", "cslscheme", noScheme, "currency", cny, "longnumber", u + "_G");
        company = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", entity, "number", u + "_C", "name", "Company",
                "parent", group, "isleaf", true, "storagetype", "1", "currency", cny, "longnumber", u + "_G!" + u + "_C");
    }

    @Test
    void theReportListOpensOnTheOrganisationsOfTheModel() throws Exception {
        seed("RLT" + System.nanoTime());
        Fixtures.save("bcm_userselect", "model", model.getLong("id"), "modifier", RequestContext.get().getCurrUserId(),
                "application", ApplicationTypeEnum.CM.index, "modifydate", new Date(System.currentTimeMillis() + 1), "formid", " ");
        try {
            BaseView list = Host.open("bcm_report_list");

            TreeView tree = list.getControl("treeview_entity");
            assertEquals("tabpageap_entity", ((Tab) list.getControl("tabap")).getCurrentTab());
            assertEquals(Arrays.asList(company.getString("id")), Arrays.asList(tree.getShownChildren(group.getString("id")).stream()
                    .map(n -> n.getId()).toArray()));
        } finally {
            // The user's choice of this model would carry over to other tests.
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
        ReportPostmanByEntity postman = new ReportPostmanByEntity(company.getLong("id"), scenario.getLong("id"), year.getLong("id"),
                period.getLong("id"), 0L, model.getLong("id"));
        postman.addPair(bs.getLong("id"), null);
        postman.addPair(is.getLong("id"), null);
        FormShowParameter p = Host.showParameter("bcm_cslreportprocess");
        p.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        p.setCustomParam("processtype", "rpt");
        p.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));

        BaseView page = Host.open(p, Fixtures.openParent());

        String first = company.getLong("id") + "|" + bs.getLong("id");
        assertEquals(first, ((Tab) page.getControl("reporttab")).getCurrentTab());
        String shown = Host.print(page);
        assertTrue(shown.contains("key=" + first + ", name=Balance sheet"), shown);
        assertTrue(shown.contains("key=" + company.getLong("id") + "|" + is.getLong("id") + ", name=Income statement"), shown);
    }
}
