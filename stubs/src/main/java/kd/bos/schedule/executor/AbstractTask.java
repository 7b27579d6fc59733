// Stand-in for the platform's task base: execute() is the application's; progress and data fed back land in the task state.
package kd.bos.schedule.executor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.util.JSONUtils;

public abstract class AbstractTask {
    private volatile boolean stopRequested;
    private TaskInfo taskInfo = new TaskInfo();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    /** Takes "stop": the task sees it through isStop(). */
    public MessageHandler getMessageHandle() {
        return message -> {
            if ("stop".equals(message)) {
                stopRequested = true;
            }
        };
    }

    public boolean isStop() {
        return stopRequested;
    }

    /** Ends the running task. */
    public void stop() {
        throw new KDException(new ErrorCode("bos.schedule.taskStopped", "The task was stopped."));
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        if (data != null) {
            feedbackCustomdata(data);
        }
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        try {
            taskInfo.setData(JSONUtils.toString(data));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
