// Plain stand-in for the RPA robot service (another product: a server that hands processes to robots on other machines),
// reached by name through DispatchServiceHelper ("rpac", "rpacp", "RpaService"). No robot runs: it names a process's
// parameters, takes a start request as a task of its own, and hands back the log of a task it took.
package kd.rpac.rpacp.servicehelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Store;

public class RpaServiceImpl {
    /** The parameters a consolidation robot process takes. */
    private static final String[] PROCESS_PARAMS = {"year", "period", "modelnumber", "orgs", "pattern", "rpaname", "ignoresuccessorg"};
    /** The entity the start requests taken are kept in, by task id; a seed may hold tasks taken before: {"rpa_task": [{"id": "RT-2", ...}]}. */
    private static final String TASKS = "rpa_task";

    /** The process's parameters, each {"Name", "Value"} with an empty value for the caller to fill. */
    public List<Map<String, String>> getProcessParms(String processCode, Object version) {
        List<Map<String, String>> params = new ArrayList<>();
        for (String name : PROCESS_PARAMS) {
            Map<String, String> p = new LinkedHashMap<>();
            p.put("Name", name);
            p.put("Value", "");
            params.add(p);
        }
        return params;
    }

    /** Takes a start request of the process on the robot (run unit); returns the new task's id. */
    public String addTask(String processCode, String robot, Object attachment, List<Map<String, String>> params) {
        String id = String.valueOf(Store.nextId());
        DynamicObject task = Store.newObject(TASKS);
        task.set("id", id);
        task.set("process", processCode);
        task.set("robot", robot);
        task.set("params", JSON.toJSONString(params));
        Store.save(task);
        System.err.println("rpa: task " + id + " taken: " + JSON.toJSONString(task.getValues()));
        return id;
    }

    /** The URL of the log of a task: what this service kept of it, or its id alone for a task taken by another run. */
    public String getTaskLogUrl(String taskId) {
        DynamicObject task = Store.get(TASKS, taskId);
        if (task == null) {
            task = Store.newObject(TASKS);
            task.set("id", taskId);
        }
        byte[] log = JSON.toJSONString(task.getValues(), true).getBytes(StandardCharsets.UTF_8);
        return FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem("rpa_task_" + taskId + ".log", "rpa/rpa_task_" + taskId + ".log", new ByteArrayInputStream(log)));
    }
}
