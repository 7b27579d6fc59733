package kd.fi.bcm.formplugin.check;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

/**
 * The background job of the detail reconciliation report export (CheckMainPagePlugin.createTask): builds
 * CheckDetailExport from the job's "modelId", "ids" (the check records), "createType", "showStyle" and "userScale",
 * writes its workbook as an Excel file and hands back {"success", "fileUrl"} or {"success": false, "message"}, as the
 * page's "taskcloseback" reads them.
 */
public class CheckDetailExportTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        List<Long> ids = new ArrayList<>();
        if (params.get("ids") instanceof Collection) {
            ((Collection<?>) params.get("ids")).forEach(id -> ids.add(LongUtil.toLong(id)));
        }
        Object scale = params.get("userScale");
        CheckDetailExport export = new CheckDetailExport(LongUtil.toLong(params.get("modelId")), ids,
                String.valueOf(params.get("createType")), (String) params.get("showStyle"),
                scale == null ? null : Integer.valueOf(scale.toString()));
        Map<String, Object> data = new HashMap<>(4);
        try {
            export.initService();
            data.put("fileUrl", ImportAndExportUtil.writeFile(export.exportDetail(),
                    ResManager.loadKDString("明细对账报告", "CheckDetailExportTask_0", "fi-bcm-formplugin")));
            data.put("success", true);
        } catch (KDBizException | IOException e) {
            data.put("success", false);
            data.put("message", e.getMessage());
        }
        feedbackProgress(100, "", data);
    }
}
