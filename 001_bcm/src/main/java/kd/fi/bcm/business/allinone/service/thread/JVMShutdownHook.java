/*
 * Marks merge progress records as failed when the JVM exits while they are still running.
 * monitorProgress adds an id to a shared concurrent set, registers one shutdown hook the first
 * time it is called, and refreshes a heartbeat for the id. removeMonitorProgress drops the id and
 * its heartbeat. At shutdown the hook loads the records still in the set that have no end time,
 * gives them a failure log, status 3 and the current time as end time, and saves them.
 */
package kd.fi.bcm.business.allinone.service.thread;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.fi.bcm.common.util.QFBuilder;

public final class JVMShutdownHook  {
    /**
     * Set by the first call to addMonitorAllInOneHook, so later calls return early instead of
     * adding more hook threads.
     */
    private static volatile boolean hasAddMonitorAllInOneHook = false;

    /**
     * 监听中的一体化计算任务
     */
    private static Set<Long> monitorAllInOnePool = ConcurrentHashMap.newKeySet();

    private static void addMonitorAllInOneHook(){
        if (hasAddMonitorAllInOneHook){
            return;
        }
        hasAddMonitorAllInOneHook = true;
        addHook( () -> {
            // An empty set means nothing is running, so no query or save is made.
            if (!monitorAllInOnePool.isEmpty()) {
                ManagedThreadFeature managedThreadFeature = new ManagedThreadFeature();
                managedThreadFeature.start();
                // Only records whose end time is still null are loaded, so runs that already
                // finished keep their own status and end time even if their id was never removed.
                DynamicObject[] updateObjs = BusinessDataServiceHelper.load("bcm_mergeprogressentity",
                        "id,failedlog,fstatus,endtime", new QFBuilder()
                                .add("id", QCP.in, monitorAllInOnePool)
                                .add("endtime", QCP.is_null, null)
                                .toArray());
                for (DynamicObject updateObj : updateObjs) {
                    updateObj.set("failedlog",
                            ResManager.loadKDString("因服务意外退出，导致合并终止，请在服务正常后重试！", "JVMShutdownHook_0",
                                    "fi-bcm-business", new Object[0]));
                    updateObj.set("fstatus", Integer.valueOf(3));
                    updateObj.set("endtime", new Date());
                }
                SaveServiceHelper.save(updateObjs);
            }
        });
    }

    /**
     * The id is added before the hook is registered, so a shutdown right after registration
     * already sees it.
     */
    public static void monitorProgress(Long progressId){
        monitorAllInOnePool.add(progressId);
        addMonitorAllInOneHook();
        ProcessStatusHeartBeatChecker.updateHeartBeat(progressId);
    }
    public static void removeMonitorProgress(Long progressId){
        monitorAllInOnePool.remove(progressId);
        ProcessStatusHeartBeatChecker.removeHeartBeat(progressId);
    }

    public static void addHook(IHook hook){
        // The caller's request context is copied when the hook is registered, because the hook
        // thread runs at shutdown outside any request; the copy is labelled with its own client
        // name.
        RequestContext requestContext = RequestContext.copy(RequestContext.get());
        requestContext.setClient("bcm-Hook-thread");
        Runnable runnable = new RequestContextRunnable(() -> hook.doHook(),requestContext);
        // Each call adds a separate hook thread to the JVM, and the JVM runs registered hooks
        // concurrently and in no fixed order.
        Runtime.getRuntime().addShutdownHook(new Thread(runnable));
    }
}
