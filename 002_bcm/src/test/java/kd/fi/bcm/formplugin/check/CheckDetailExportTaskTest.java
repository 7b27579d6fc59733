/*
 * Runs the check page's detail export task synchronously through Tasks.run, with an empty id list,
 * for a newly saved model. It then checks that the task completed, reported success, and wrote a
 * non-empty workbook into the folder its fileUrl names.
 */
package kd.fi.bcm.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.host.Tasks;
import kd.bos.schedule.api.TaskInfo;
import kd.fi.bcm.formplugin.Fixtures;

class CheckDetailExportTaskTest {
    @Test
    void theDetailExportJobOfTheCheckPageHandsBackItsExcelFile() {
        long model = Fixtures.save("bcm_model", "number", "CDE" + System.nanoTime(), "name", "Export model").getLong("id");
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", model);
        params.put("ids", Collections.emptyList());
        params.put("createType", "1");
        params.put("userScale", 2);
        TaskInfo info = Tasks.run(new CheckMainPagePlugin().getTaskClassName(), "job", params, RequestContext.getOrCreate());

        assertEquals("COMPLETED", info.getStatus());
        JSONObject data = JSONObject.parseObject(info.getData());
        assertTrue(data.getBoolean("success"));
        File folder = new File(data.getString("fileUrl").replaceFirst("^file://", "").replaceFirst("\\?.*$", ""));
        assertTrue(new File(folder, "明细对账报告.xlsx").length() > 0, data.toString());
    }
}
