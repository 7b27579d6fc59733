/*
 * Opens the task parameter form as a child view. Saving with a year, period and currency renames
 * the catalog's type 3 task to a label built from the three members' names, leaves other task
 * types alone, closes the form and returns savesuccess to the parent. In copy mode, the form
 * starts from the source catalog's parameter moved one period on.
 */
package kd.fi.bcm.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class TaskParamEditTest {
    @Test
    void savingTheParameterNamesTheCatalogsParameterTaskAfterItsYearPeriodAndCurrency() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "TPE_M");
        // Dimension names, not their numbers, become the field captions: Year is named Fiscal year
        // and Currency is named Money.
        Fixtures.save("bcm_dimension", "model", model, "number", "Year", "name", "Fiscal year", "dseq", 1);
        Fixtures.save("bcm_dimension", "model", model, "number", "Period", "name", "Month", "dseq", 2);
        Fixtures.save("bcm_dimension", "model", model, "number", "Currency", "name", "Money", "dseq", 3);
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024", "name", "2024");
        DynamicObject period = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M03", "name", "March");
        DynamicObject currency = Fixtures.save("bcm_currencymembertree", "model", model, "number", "CNY", "name", "Yuan");
        DynamicObject catalog = Fixtures.save("bcm_taskcatalog", "name", "TPE close", "model", model);
        // The type 3 task is the one whose name is rewritten; the type 2 task below must keep its
        // name, reports.
        DynamicObject config = Fixtures.save("bcm_taskconfig", "taskcatalog", catalog.getLong("id"), "tasktype", "3", "name", "old");
        DynamicObject reportTask = Fixtures.save("bcm_taskconfig", "taskcatalog", catalog.getLong("id"), "tasktype", "2", "name", "reports");

        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("TaskParamEdit");
        p.setCustomParam("model", model.getPkValue().toString());
        p.setCustomParam("taskcatalogid", catalog.getLong("id"));
        BaseView view = Fixtures.child(p, parent);
        assertEquals("Fiscal year", view.getControl("year").getClientState().get("caption"));
        assertEquals("Money", view.getControl("currency").getClientState().get("caption"));
        // Values are set on the model directly by primary key, and save is then invoked as an
        // operation.
        view.getModel().setValue("year", year.getPkValue());
        view.getModel().setValue("period", period.getPkValue());
        view.getModel().setValue("currency", currency.getPkValue());
        Host.invokeOperation(view, "save");

        // The expected name is the prefix 任务参数： followed by the year, period and currency names
        // (2024, March and Yuan), joined with full-width commas.
        assertEquals("任务参数：2024，March，Yuan", BusinessDataServiceHelper.loadSingle(config.getPkValue(), "bcm_taskconfig").getString("name"));
        assertEquals("reports", BusinessDataServiceHelper.loadSingle(reportTask.getPkValue(), "bcm_taskconfig").getString("name"));
        assertTrue(view.isClosed());
        assertEquals("savesuccess", Fixtures.parentOf(parent).returned);
    }

    @Test
    void aCopiedParameterStartsOnePeriodLaterWithTheSourceCurrency() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "TPC_M");
        for (String dim : new String[] {"Year", "Period", "Currency"}) {
            Fixtures.save("bcm_dimension", "model", model, "number", dim, "name", dim);
        }
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024", "name", "2024");
        DynamicObject march = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M03", "name", "March");
        DynamicObject april = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M04", "name", "April");
        DynamicObject currency = Fixtures.save("bcm_currencymembertree", "model", model, "number", "USD", "name", "Dollar");
        DynamicObject source = Fixtures.save("bcm_taskcatalog", "name", "TPC source", "model", model);
        DynamicObject target = Fixtures.save("bcm_taskcatalog", "name", "TPC target", "model", model);
        Fixtures.save("bcm_taskparam", "taskcatalog", source, "year", year, "period", march, "currency", currency);

        FormShowParameter p = Host.showParameter("TaskParamEdit");
        p.setCustomParam("model", model.getPkValue().toString());
        // In copy mode, catalogid is given the source catalog and copycatalogid the target.
        p.setCustomParam("actionname", "copy");
        p.setCustomParam("catalogid", source.getPkValue());
        p.setCustomParam("copycatalogid", target.getPkValue());
        BaseView view = Fixtures.child(p, Fixtures.openParent());

        // The source parameter holds March, period M_M03; the form proposes April, M_M04, and
        // keeps the source currency USD.
        assertEquals(april.getPkValue(), ((DynamicObject) view.getModel().getValue("period")).getPkValue());
        assertEquals(currency.getPkValue(), ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
    }
}
