// Stand-in for the platform's job form: runs the job's task in process and returns its state to the opening plug-in's closedCallBack.
package kd.bos.schedule.form;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Tasks;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.util.JSONUtils;

public final class JobForm {
    private JobForm() {
    }

    public static void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        JobFormInfo info = new JobFormInfo(jobInfo);
        info.setCloseCallBack(closeCallBack);
        dispatch(info, view);
    }

    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        RequestContext rc = RequestContext.copy(RequestContext.get());
        if (job.getRunByLang() != null) {
            rc.setLang(job.getRunByLang());
        }
        TaskInfo taskInfo = Tasks.run(job.getTaskClassname(), job.getId(), job.getParams(), rc);
        CloseCallBack cb = info.getCloseCallBack();
        // The callback runs before dispatch returns, with the task state as JSON under taskinfo;
        // on the platform it runs only once the job's progress form closes.
        if (cb != null && cb.getPlugin() instanceof IFormPlugin) {
            Map<String, Object> returnData = new HashMap<>();
            try {
                returnData.put("taskinfo", JSONUtils.toString(taskInfo));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ((IFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, cb.getActionId(), returnData));
        }
    }
}
