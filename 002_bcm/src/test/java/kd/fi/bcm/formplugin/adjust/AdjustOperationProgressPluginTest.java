/*
 * Checks the progress list of adjustment operations for one model, scenario, year and period.
 * Three progress rows are stored: a running save of this model, a finished auto-create of this
 * model, and a running row of another model. Updated counts for the running row are published
 * through AdjustOperationThreadHelper. The list first shows only this model's running rows, with
 * their published figures. After showsuccess is ticked it adds the finished row, and clicking that
 * row shows its figures. The published entry is released at the end.
 */
package kd.fi.bcm.formplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;

class AdjustOperationProgressPluginTest {
    /**
     * Reads the text a label control last sent to the client.
     */
    private static Object text(BaseView view, String key) {
        return view.getControl(key).getClientState().get("text");
    }

    @Test
    void theListShowsTheModelsRunningOperationsWithTheirPublishedProgressAndShowSuccessAddsTheFinishedOnes() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "AOP_M" + System.nanoTime());
        // Ids of the scenario, year and period members that the progress rows and the form's
        // parameters share.
        long[] dims = new long[3];
        String[] entities = {"bcm_scenemembertree", "bcm_fymembertree", "bcm_periodmembertree"};
        for (int i = 0; i < 3; i++) {
            dims[i] = Fixtures.save(entities[i], "model", model, "number", "D" + i).getLong("id");
        }
        Date begin = new Date(1_700_000_000_000L);
        DynamicObject running = Fixtures.save("bcm_adjustprogressentity", "model", model, "scenario", dims[0], "year", dims[1], "period", dims[2],
                "operationtype", AdjustOperTypeEnum.SAVEOPERATION.getValue(), "status", "1", "count", 8, "successcount", 0, "errorcount", 0,
                "begintime", begin);
        // endtime is 3,725,000 ms after begin, which is 3725 s, or 1 h 2 min 5 s. That is the cost
        // time expected at the end.
        DynamicObject done = Fixtures.save("bcm_adjustprogressentity", "model", model, "scenario", dims[0], "year", dims[1], "period", dims[2],
                "operationtype", AdjustOperTypeEnum.CREATEAUTOOPERATION.getValue(), "status", "5", "count", 0, "successcount", 0, "errorcount", 0,
                "begintime", begin, "endtime", new Date(begin.getTime() + 3725_000L));
        // This row belongs to model 1, not the test model, so it must never appear in the list.
        Fixtures.save("bcm_adjustprogressentity", "model", 1L, "scenario", dims[0], "year", dims[1], "period", dims[2],
                "operationtype", AdjustOperTypeEnum.SAVEOPERATION.getValue(), "status", "1", "count", 1, "begintime", begin);
        // The new counts are only set on the object and passed to updateAdjLogCache. Showing 5 and
        // 1 proves the view uses the published values.
        running.set("successcount", 5);
        running.set("errorcount", 1);
        AdjustOperationThreadHelper.updateAdjLogCache(running);

        FormShowParameter p = Host.showParameter("AdjustOperationProgressPlugin");
        p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        p.setCustomParam("scenario", dims[0]);
        p.setCustomParam("year", dims[1]);
        p.setCustomParam("period", dims[2]);
        BaseView view = Host.open(p, null);
        BillList list = view.getControl("billlistap");
        assertEquals(Arrays.asList(running.getPkValue()), list.getCurrentListAllRowCollection().stream().map(r -> r.getPrimaryKeyValue())
                .collect(Collectors.toList()));
        // The percent counts successes and failures out of the total: (5 + 1) / 8 = 0.75, shown as
        // 75.
        assertEquals(75, view.getControl("progressbarap").getClientState().get("percent"));
        assertEquals("总分录数：8", text(view, "count"));
        assertEquals("成功分录数：5", text(view, "successcount"));
        assertEquals("失败分录数：1", text(view, "errorcount"));
        // The running row has no end time, so only the caption of the cost time is shown.
        assertEquals("耗时：", text(view, "costtime"));

        Host.setValue(view, "showsuccess", true, -1);
        assertEquals(Arrays.asList(running.getPkValue(), done.getPkValue()), list.getCurrentListAllRowCollection().stream()
                .map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList()));
        // Index 1 is the finished auto-create row. Its percent is 100, its count is labelled as
        // organisations, and no failure figure is shown.
        list.fireRowClick(1);
        assertEquals(100, view.getControl("progressbarap").getClientState().get("percent"));
        assertEquals("总组织数：0", text(view, "count"));
        assertEquals("", text(view, "errorcount"));
        assertEquals("耗时：1 小时 2 分钟 5 秒", text(view, "costtime"));
        // Releases the published entry so it does not outlive this test.
        AdjustOperationThreadHelper.releaseAdjLogCache(running.getLong("id"));
    }
}
