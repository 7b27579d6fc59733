// Stand-in helper: runs a task class the application names, in process, under a request context; see HOST.md "Services".
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class Tasks {
    private static final Log LOG = LogFactory.getLog(Tasks.class);

    private Tasks() {
    }

    /**
     * Runs the task to its end on a thread of its own (its own request context and thread cache) and waits for it;
     * the returned state says how it ended and holds its data.
     */
    public static TaskInfo run(String className, String jobId, Map<String, Object> params, RequestContext rc) {
        TaskInfo info = new TaskInfo();
        info.setId(UUID.randomUUID().toString());
        info.setJobId(jobId);
        Thread worker = new Thread(() -> {
            RequestContext.set(rc);
            try {
                AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
                task.setTaskInfo(info);
                info.setStatus("RUNNING");
                task.execute(rc, params == null ? new HashMap<>() : params);
                info.setStatus("COMPLETED");
                info.setProgress(100);
            } catch (Exception e) {
                LOG.error("task " + className + " failed", e);
                info.setStatus("FAILED");
                info.setDesc(String.valueOf(e.getMessage()));
            } finally {
                info.setTaskEnd(true);
            }
        }, "task-" + info.getId());
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for task " + className, e);
        }
        return info;
    }
}
