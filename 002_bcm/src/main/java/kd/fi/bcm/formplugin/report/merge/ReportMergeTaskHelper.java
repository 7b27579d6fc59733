/*
 * Prepares and launches a merge of the reports picked in a report list.
 * getReportListCslExecuteContext builds a consolidation context marked as coming from a report and
 * run by the current user. The caller puts the picked reports on it, and createTask then splits
 * them by status, serializes the context into the job params and opens a job form running
 * ReportMergeTask. The task reads back the same keys: "ctx", "orgName", "successTmp" and "number".
 */
package kd.fi.bcm.formplugin.report.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.ReportStatusEnum;

/**
 * Merge (consolidation) limited to the reports picked in the report list: the context of the list's
 * model, scenario, year, period and org, run as a real-time job (ReportMergeTask) that answers "mergeTaskCloseBack".
 */
public class ReportMergeTaskHelper {

    public static ExecuteContext getReportListCslExecuteContext(DynamicObject model, DynamicObject scene,
            DynamicObject year, DynamicObject period, DynamicObject org) {
        // The constructor takes model, org, year, period and scene, which is a different order
        // from this method's parameters.
        ExecuteContext ctx = new ExecuteContext(item(model), item(org), item(year), item(period), item(scene), false);
        ctx.setCsl(true);
        ctx.setFromRpt(true);
        ctx.setUserId(RequestContext.get().getCurrUserId());
        return ctx;
    }

    /**
     * Only id and number of each object are carried into the context.
     */
    private static SimpleItem item(DynamicObject dy) {
        return SimpleItem.newOne(dy.getLong("id"), dy.getString("number"));
    }

    /** Reports compiled or committed are left out (returned as "number"); the others are merged by the job. */
    public static void createTask(AbstractFormPlugin plugin, ExecuteContext ctx) {
        List<Long> tempIds = new ArrayList<>(10);
        List<String> tempNumbers = new ArrayList<>(10);
        List<String> refused = new ArrayList<>(10);
        for (DynamicObject report : ctx.getReports()) {
            String status = report.getString("reportstatus");
            // Complete or committed reports are not merged; their template numbers come back to
            // the user as refused.
            if (ReportStatusEnum.COMPLETE.status().equals(status) || ReportStatusEnum.COMMIT.status().equals(status)) {
                refused.add(report.getString("template.number"));
            } else {
                tempIds.add(report.getLong("template.id"));
                tempNumbers.add(report.getString("template.number"));
            }
        }
        DynamicObject[] reports = ctx.getReports();
        Map<String, Object> params = new HashMap<>(8);
        // The org name is taken from the first report's entity; with no reports the org number is
        // used instead.
        params.put("orgName", reports.length > 0 ? reports[0].getString("entity.name") : ctx.getOrg().getNumber());
        // Reports are cleared before serializing so the params carry only template ids; they were
        // read into reports at 579 because getReports no longer returns them after this.
        ctx.setReports(null);
        ctx.setTempids(tempIds);
        // ReportMergeTask rebuilds the context from this string with ExecuteContext.cast2Self.
        params.put("ctx", ctx.toString());
        params.put("successTmp", tempNumbers);
        params.put("number", refused);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(plugin.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("按表合并汇总", "ReportMergeTaskHelper_0", "fi-bcm-formplugin"));
        // A random id gives each launch its own job.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(ReportMergeTask.class.getName());
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        JobFormInfo info = new JobFormInfo(jobInfo);
        // When the job form closes, the plugin is called back with the key "mergeTaskCloseBack".
        info.setCloseCallBack(new CloseCallBack(plugin, "mergeTaskCloseBack"));
        info.setCanBackground(true);
        info.setTimeout(3600);
        info.setParentPageId(plugin.getView().getPageId());
        JobForm.dispatch(info, plugin.getView());
    }
}
