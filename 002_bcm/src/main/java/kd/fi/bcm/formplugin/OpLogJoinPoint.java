/*
 * Times toolbar clicks in two phases, before-click and click, through a per-thread map from a
 * phase key to a start time in milliseconds. A start call stores the time only when the category
 * is positive. The matching end call removes that entry and writes the log, so an end without a
 * stored start writes nothing. Start and end of one phase must run on the same thread because the
 * map is thread-local.
 */
package kd.fi.bcm.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Brackets a watched toolbar click: the start records the click's category and time, the end writes
 * the operation log with the outcome. The before-click phase is logged only when it fails or is
 * canceled; a click of no category is not logged.
 */
public class OpLogJoinPoint {
    /**
     * A second start under the same key before its end overwrites the first time, and an entry
     * stays here until its end call removes it.
     */
    private static final ThreadLocal<Map<String, Long>> STARTED = ThreadLocal.withInitial(HashMap::new);

    public static void startBeforeEvent(PluginItemClickProxy proxy, PluginItemClickProxy.OpItemClickEvent event, int opCategory) {
        start("before", event, opCategory);
    }

    public static void endBeforeEvent(PluginItemClickProxy proxy, PluginItemClickProxy.OpItemClickEvent event, Exception e) {
        Long started = STARTED.get().remove(key("before", event));
        if (started != null && (e != null || event.isCanceled())) {
            write(proxy, event, started, e);
        }
    }

    public static void startEvent(PluginItemClickProxy proxy, PluginItemClickProxy.OpItemClickEvent event, int opCategory) {
        start("click", event, opCategory);
    }

    public static void endEvent(PluginItemClickProxy proxy, PluginItemClickProxy.OpItemClickEvent event, Exception e) {
        Long started = STARTED.get().remove(key("click", event));
        if (started != null) {
            write(proxy, event, started, e);
        }
    }

    private static void start(String phase, PluginItemClickProxy.OpItemClickEvent event, int opCategory) {
        if (opCategory > 0) {
            STARTED.get().put(key(phase, event), System.currentTimeMillis());
        }
    }

    private static String key(String phase, PluginItemClickProxy.OpItemClickEvent event) {
        // For example, phase click, id toolbarap and sub source key btnsave give
        // "click|toolbarap|btnsave", so the two phases of one event never share a key.
        return phase + "|" + event.getId() + "|" + event.getSubSourceKey();
    }

    private static void write(PluginItemClickProxy proxy, PluginItemClickProxy.OpItemClickEvent event, long started, Exception e) {
        String status;
        if (e != null) {
            status = ResManager.loadKDString("失败", "OpLogJoinPoint_0", "fi-bcm-formplugin", new Object[0]) + ": " + e.getMessage();
        } else if (event.isCanceled()) {
            status = ResManager.loadKDString("取消", "OpLogJoinPoint_1", "fi-bcm-formplugin", new Object[0]);
        } else {
            status = ResManager.loadKDString("成功", "OpLogJoinPoint_2", "fi-bcm-formplugin", new Object[0]);
        }
        String modelNumber = proxy.getWatchInstance().getCurModelNumber();
        Long modelId = modelNumber == null || modelNumber.isEmpty() ? null : MemberReader.findModelIdByNum(modelNumber);
        // Started at 1000 and ended at 1250, the description reads "btnsave <status> (250 ms)"; a
        // failure status also carries the exception message.
        String description = String.format("%s %s (%d ms)", event.getSubSourceKey(), status, System.currentTimeMillis() - started);
        OperationLogUtil.writeOperationLog(event.getSubSourceKey(), description, modelId, proxy.getWatchInstance().getSourceKey());
    }
}
