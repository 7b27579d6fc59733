/*
 * Checks the merge progress list for one model and year, which holds three progress rows with
 * status "1", "3" and "2". By default only the status "1" row is listed; clicking it fills the
 * progress bar and the leaf-count label from the progress cache. With showfailed on, the status
 * "3" row is listed as well, and clicking it opens bcm_showmessage with its failed log. progstop
 * gives a tip and aborts nothing while a non-running row is selected. With the running row
 * selected and the box answered Yes, progstop flags only that row for abort.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.formplugin.Fixtures;

class MergeProgressPluginTest {
    /**
     * Every row gets the same counts, 3 leaf orgs and 1 sub org, so only status and failed log
     * differ. The year is stored by id, while the org is passed as the object.
     */
    private static DynamicObject progress(long model, DynamicObject year, DynamicObject org, String status, String log) {
        return Fixtures.save("bcm_mergeprogressentity", "issueid", model, "yearid", year.getLong("id"), "orgid", org,
                "fstatus", status, "tasktype", "1", "orgleafcount", 3, "orgsubcount", 1, "begintime", new Date(), "failedlog", log);
    }

    @Test
    void runningMergesShowTheirShareDoneFailuresOpenTheirLogAndOnlyARunningMergeIsStopped() throws Exception {
        Fixtures.loadRegistry();
        // The nanoTime suffix gives each run a new model number, so rows left by earlier runs do
        // not match this model's filter.
        DynamicObject model = Fixtures.save("bcm_model", "number", "MPP_M" + System.nanoTime());
        long m = model.getLong("id");
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2025");
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "MPP_G", "name", "Group G");
        DynamicObject running = progress(m, year, org, "1", null);
        DynamicObject failed = progress(m, year, org, "3", "Rule R1 failed");
        // This status "2" row is listed in neither count asserted below: 1 before showfailed and 2
        // after it.
        progress(m, year, org, "2", null);
        // The running row's cache is initialised and then given three updates, two true and one
        // false. With the leaf count 3 and sub count 1, this sequence is what the "75%" bar text
        // and the "3 companies, 2 processed" label are asserted against.
        ProgressCacheHelper.initProcess(running.getLong("id"));
        ProgressCacheHelper.setProcess(running.getLong("id"), true);
        ProgressCacheHelper.setProcess(running.getLong("id"), true);
        ProgressCacheHelper.setProcess(running.getLong("id"), false);

        FormShowParameter p = Host.showParameter("MergeProgressPlugin");
        p.setCustomParam("KEY_MODEL_ID", m);
        p.setCustomParam("year", year.getLong("id"));
        BaseView view = Host.open(p, null);
        BillList bills = (BillList) view.getControl("billlistap");
        assertEquals(1, bills.getCurrentListAllRowCollection().size());
        bills.fireRowClick(0);
        assertEquals("进度 75%", view.getControl("progressbarap").getClientState().get("text"));
        assertEquals("参与合并的个体公司 3 家，已处理 2 家", view.getControl("leafcount").getClientState().get("text"));

        Host.setValue(view, "showfailed", true, -1);
        // Turning showfailed on adds the status "3" row to the running one, giving 2 rows.
        assertEquals(2, bills.getCurrentListAllRowCollection().size());
        bills.selectRows(new Object[] {failed.getPkValue()});
        // The index of the selected failed row is looked up in the current list instead of being
        // hard-coded, so the click lands on that row wherever it is placed.
        bills.fireRowClick(bills.getCurrentListAllRowCollection().indexOf(bills.getSelectedRows().get(0)));
        BaseView log = Host.views().stream().filter(v -> "bcm_showmessage".equals(v.getFormId())).findFirst().get();
        assertEquals("Rule R1 failed", log.getModel().getValue("textmessage"));
        // The failed row is still the selection here, so the stop is refused with a tip and the
        // running row's abort flag stays false.
        Host.click(view, "progstop");
        assertTrue(view.drainShown().contains("tip: 请先选择运行中状态的记录。"));
        assertFalse(AbortThreadHelper.isAbortMergerProcess(running.getLong("id")));

        bills.selectRows(new Object[] {running.getPkValue()});
        Host.click(view, "progstop");
        // The abort flag is set only after the confirm box is answered Yes, and only for the
        // selected running row.
        Host.answer(view, MessageBoxResult.Yes);
        assertTrue(AbortThreadHelper.isAbortMergerProcess(running.getLong("id")));
        assertFalse(AbortThreadHelper.isAbortMergerProcess(failed.getLong("id")));
    }
}
