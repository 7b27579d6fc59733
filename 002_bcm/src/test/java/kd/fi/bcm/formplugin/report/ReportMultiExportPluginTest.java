/*
 * Seeds a model that the current user is permitted on, holding one leaf org, one template and one
 * scenario. It opens the batch export form as a child page and hands it these records as custom
 * parameters. The tests then drive plan save, save as, the report picker and the org picker. Each
 * test calls open with its own prefix, which fills the shared model, org, report and scenario
 * fields. planForm finds the plan form that the save opened among Host's open views.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ReportMultiExportPluginTest {
    private static BaseView planForm() {
        // reduce((a, b) -> b) keeps the plan form opened last; get throws if none is open.
        return Host.views().stream().filter(v -> "bcm_batchexportplan".equals(v.getFormId())).reduce((a, b) -> b).get();
    }

    private DynamicObject model;
    private DynamicObject org;
    private DynamicObject report;
    private DynamicObject scenario;

    /**
     * The prefix and a nanoTime suffix form the model number. Org, template and scenario numbers
     * use only the prefix, so the org is numbered, for example, "RMO_A".
     */
    private BaseView open(String prefix) throws Exception {
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        model = Fixtures.save("bcm_model", "number", prefix + System.nanoTime(), "reporttype", "1");
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        admin.set("model", model);
        admin.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {admin});
        org = Fixtures.save("bcm_entitymembertree", "model", model, "number", prefix + "_A", "name", "A", "isleaf", true);
        report = Fixtures.save("bcm_templateentity", "model", model, "number", prefix + "_T", "name", "Balance", "templatetype", "0");
        scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", prefix + "_S");
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("bcm_reportlistmultiprint");
        p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        p.setCustomParam("scenario", scenario.getLong("id"));
        // Year, period and currency are passed as 0; the template and the org go in as one-element
        // id arrays.
        p.setCustomParam("year", 0L);
        p.setCustomParam("period", 0L);
        p.setCustomParam("currency", 0L);
        p.setCustomParam("selecttemplate", new Long[] {report.getLong("id")});
        p.setCustomParam("org", new Long[] {org.getLong("id")});
        return Fixtures.child(p, parent);
    }

    @Test
    void savingThePlanStoresTheChosenReportsAndOrgsAndALaterSaveUpdatesThatPlan() throws Exception {
        BaseView view = open("RMX");
        // The filter matches plan details whose report entry refers to this test's template.
        QFilter mine = new QFilter("reportentry.report_number", "=", report.getPkValue());

        // A first save is expected to store exactly one detail holding the org and the scenario.
        // It is also expected to open the plan form as a new bill that carries the detail id in
        // planDeatilId.
        Host.itemClick(view, "toolbarap", "bar_plansave");
        DynamicObjectCollection details = QueryServiceHelper.query("bcm_batchexportplandetail", "id", mine.toArray());
        assertEquals(1, details.size());
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(details.get(0).get("id"), "bcm_batchexportplandetail");
        assertEquals(org.getPkValue(), detail.getDynamicObjectCollection("orgentry").get(0).getDynamicObject("org_number").getPkValue());
        assertEquals(scenario.getPkValue(), detail.getDynamicObject("scenario").getPkValue());
        BaseView plan = planForm();
        assertEquals(details.get(0).getString("id"), plan.getFormShowParameter().getCustomParam("planDeatilId"));
        assertEquals(OperationStatus.ADDNEW, plan.getFormShowParameter().getStatus());

        // The plan bill is saved by the fixture and its id is returned to the form, as closing the
        // plan form would do. Then the save-success message and the current plan value are
        // checked.
        DynamicObject saved = Fixtures.save("bcm_batchexportplan", "model", model, "plan", detail);
        plan.returnDataToParent(Collections.singletonMap("planId", saved.getPkValue()));
        Host.close(plan);
        assertTrue(view.drainShown().contains("success: 保存成功。"));
        assertEquals("kingdee", view.getModel().getValue("currentplan"));

        // After pack_download changes, a second save is expected to update the same detail rather
        // than add one. The plan form is expected to open in edit on the saved plan.
        Host.setValue(view, "pack_download", true, -1);
        Host.itemClick(view, "toolbarap", "bar_plansave");
        assertEquals(1, QueryServiceHelper.query("bcm_batchexportplandetail", "id", mine.toArray()).size());
        assertTrue(BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "bcm_batchexportplandetail").getBoolean("pack_download"));
        BillShowParameter again = (BillShowParameter) planForm().getFormShowParameter();
        assertEquals(OperationStatus.EDIT, again.getStatus());
        assertEquals(saved.getString("id"), String.valueOf(again.getPkId()));
    }

    @Test
    void savingAsANewPlanAfterChangingTheFileTypeLeavesTheFirstPlanItsNamingRule() throws Exception {
        BaseView view = open("RMA");
        // Saving with file type 0 and then saving as a new plan with file type 1 is expected to
        // leave two details. Each is expected to keep its own file-naming rule.
        Host.setValue(view, "excelfiletype", "0", -1);
        Host.itemClick(view, "toolbarap", "bar_plansave");
        Host.setValue(view, "excelfiletype", "1", -1);
        Host.itemClick(view, "toolbarap", "bar_plansaveas");

        DynamicObjectCollection details = QueryServiceHelper.query("bcm_batchexportplandetail", "id",
                new QFilter("reportentry.report_number", "=", report.getPkValue()).toArray());
        assertEquals(2, details.size());
        for (DynamicObject detail : details) {
            assertTrue(QueryServiceHelper.exists("bcm_exportfilenamerule", new QFilter("plan", "=", detail.getLong("id")).toArray()));
        }
    }

    @Test
    void reportsPickedFromTheModelsTemplatesReplaceTheListKeepingTheFilterOfAReportThatStays() throws Exception {
        BaseView view = open("RMP");
        // The template of type 1 is expected in the picker; the type 5 template is expected to be
        // left out.
        DynamicObject other = Fixtures.save("bcm_templateentity", "model", model, "number", "RMP_U", "name", "Income", "templatetype", "1");
        Fixtures.save("bcm_templateentity", "model", model, "number", "RMP_W", "name", "Paper", "templatetype", "5");
        // Row 0, the template handed in, gets a currency filter, so the test can check that the
        // filter survives the pick.
        Host.setValue(view, "filterdim", "Currency:CNY;", 0);
        Host.setValue(view, "filterdimdata", "{\"Currency\":[\"CNY\"]}", 0);

        Host.invokeOperation(view, "reportnewentry");
        ListView picker = (ListView) Host.views().stream().filter(v -> v instanceof ListView).reduce((a, b) -> b).get();
        assertEquals("bcm_templateentity", picker.getBillList().getBillFormId());
        // The picker is expected to list the original template and the type 1 template, in that
        // order.
        assertEquals(Arrays.asList(report.getPkValue(), other.getPkValue()), picker.getBillList().getCurrentListAllRowCollection().stream()
                .map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList()));
        // Both templates are selected, the new one first.
        picker.getBillList().selectRows(new Object[] {other.getPkValue(), report.getPkValue()});
        Host.returnSelection(picker);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("reportentry");
        assertEquals(2, rows.size());
        // The row for the template that was already listed is expected to keep its filter.
        DynamicObject kept = rows.stream().filter(r -> r.getDynamicObject("report_number").getPkValue().equals(report.getPkValue())).findFirst().get();
        assertEquals("Currency:CNY;", kept.getString("filterdim"));
        DynamicObject added = rows.stream().filter(r -> r.getDynamicObject("report_number").getPkValue().equals(other.getPkValue())).findFirst().get();
        // The newly added row is expected to have no filter.
        assertNull(added.getString("filterdim"));
    }

    @Test
    void orgsPickedWithTheirRangeReplaceTheOrgListWithTheirCurrencies() throws Exception {
        BaseView view = open("RMO");
        // B is a non-leaf org with the CNY currency; A was created without a currency.
        DynamicObject cny = Fixtures.save("bcm_currencymembertree", "model", model, "number", "CNY");
        DynamicObject b = Fixtures.save("bcm_entitymembertree", "model", model, "number", "RMO_B", "name", "B", "isleaf", false, "currency", cny);

        // The org the list handed over holds its range, as a picked one does (the picker reads each row's range).
        Host.setValue(view, "membrange", "10", 0);
        // The org picker is expected to receive the current org list as a JSON array in its Entity
        // parameter: one entry, RMO_A.
        Host.invokeOperation(view, "orgnewentry");
        BaseView picker = Host.views().stream().filter(v -> "bcm_mulmemberf7base_tem".equals(v.getFormId())).reduce((x, y) -> y).get();
        JSONArray shown = JSON.parseArray((String) picker.getFormShowParameter().getCustomParam("Entity"));
        assertEquals(1, shown.size());
        assertEquals("RMO_A", shown.getJSONObject(0).getString("number"));

        DynamicObjectCollection picked = new DynamicObjectCollection();
        // B is picked with range 20 and A with range 10, in that order.
        for (Object[] pick : new Object[][] {{b.getLong("id"), "20"}, {org.getLong("id"), "10"}}) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("test_memberpick");
            row.set("mid1", pick[0]);
            row.set("filltypevalue1", pick[1]);
            picked.add(row);
        }
        picker.returnDataToParent(picked);
        Host.close(picker);

        DynamicObjectCollection orgs = view.getModel().getEntryEntity("orgentry");
        // The org list is expected to follow the picked order. Each row shows the org number, its
        // range and its currency number, which is null for A because A has no currency.
        assertEquals(Arrays.asList("RMO_B 20 CNY", "RMO_A 10 null"), orgs.stream().map(r -> r.getDynamicObject("org_number").getString("number")
                + " " + r.getString("membrange") + " " + r.getString("cynumber")).collect(Collectors.toList()));
    }
}
