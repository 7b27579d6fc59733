/*
 * Provides named, bounded worker pools for different kinds of background work, and static entry
 * points that submit a task to one of them. Each entry point wraps the task so its run time is
 * logged. doExecute hands the task over with a new thread-pool request context that keeps the
 * caller's client and login IP. Some entry points also carry the caller's thread-cache process id
 * and all-in-one flag into the worker. Every pool's executor is stored by name in a shared map,
 * which the static block watches for a "<name>_pool_maxthread" setting to resize pools at run
 * time. The two runInWaiting4Thread variants block the caller until all given tasks have finished.
 */
package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class ThreadPoolService {
    private static final String pool_name_detail = "bcm_allInOne-detail";
    private static final String pool_name_Integrate = "bcm_Integrate-detail";
    private static final String pool_name_unit = "bcm_allInOne-unit";
    private static final String pool_name_dataCollect = "bcm_dataCollect";
    private static final String pool_name_modelOlap = "bcm_modelolap";
    private static final String pool_name_adjustOper = "bcm_adjustOper";
    private static final String pool_name_syncthread = "bcm_syncThreadOpr";
    private static final String pool_name_syncthreadOther = "bcm_syncThreadOprOther";
    private static final String pool_name_fumularCollect = "bcm_cslreportprocess";
    private static final String pool_name_mergechkCollect = "bcm_merge_chk";
    private static final String pool_name_reportexport = "bcm_reportexport";
    private static final String pool_name_syncfumulars = "bcm_sync_formulas";
    private static final String pool_name_reportlistchk = "bcm_reportlist_chk";
    private static final String pool_name_schedulechk = "bcm_schedule_chk";
    private static final String pool_name_adjustopersyncthread = "bcm_adjustOperSyncThreadOpr";
    private static final String pool_name_upgradePerm = "pool_name_upgradePerm";
    private static final String pool_name_modelUpgrade = "bcm_model_upgrade";
    private static final String pool_name_tempLinkInfo = "pool_name_tempLinkInfo";
    private static final String pool_name_glIntegrate = "pool_name_glIntegrate";

    /**
     * Holds the maximum thread count of the adjust-oper sync pool: 100 at load, and updated by the
     * config listener when that pool is resized. It is public, so other code can read the current
     * value.
     */
    public static final AtomicInteger pool_AdjustOperSync_MaxThread = new AtomicInteger(100);
    /**
     * Read once from a JVM system property at class load; 80 is used when the property is absent
     * or not an integer.
     */
    private static final int pool_detail_MaxThread = Integer.getInteger("bcm_detail_pool_maxthread", 80);
    private static final int pool_unit_MaxThread = Integer.getInteger("bcm_unit_pool_maxthread", 100);

    /**
     * Declared before the pool fields because static initializers run in text order, and each pool
     * creation puts its executor into this map; declared later, the map would still be null when
     * the first pool is built.
     */
    private static final Map<String, ThreadPoolExecutor> ThreadPoolExecutorHolder = new ConcurrentHashMap<>(16);

    private static final ThreadPool threadPoolDetail = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_detail,
            pool_detail_MaxThread, pool_detail_MaxThread);
    private static ThreadPool threadUserPermDetail = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_upgradePerm,
            8, 8);
    private static ThreadPool threadModelPermUpgrade = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_modelUpgrade,
            8, 8);
    private static ThreadPool threadPoolIntegrateDetail = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_Integrate,
            10, 10);
    private static ThreadPool threadPool4Unit = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_unit,
            pool_unit_MaxThread, pool_unit_MaxThread);
    private static ThreadPool threadPool4DataCollect = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_dataCollect,
            5, 5);
    private static ThreadPool threadPool4ModelOlap = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_modelOlap,
            10, 10);
    private static ThreadPool threadPool4AdjustOper = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_adjustOper,
            10, 10);
    /**
     * The core size is 70 and the maximum is 100, so under the rule explained in the static block
     * this pool runs at most 70 threads until a config change resizes it.
     */
    private static ThreadPool threadPool4AdjustOperSync = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_adjustopersyncthread,
            70, pool_AdjustOperSync_MaxThread.get());
    private static ThreadPool threadPool4Sync = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_syncthread,
            50, 50);
    private static ThreadPool threadPool4SyncOther = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_syncthreadOther,
            50, 50);
    private static ThreadPool threadPool4FumularCollect = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_fumularCollect,
            50, 50);
    /**
     * With one core thread and an unbounded queue, tasks on this pool run one at a time in
     * submission order.
     */
    private static ThreadPool threadPool4SyncFumulars = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_syncfumulars,
            1, 1);
    private static ThreadPool threadPool4MergeChkCollect = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_mergechkCollect,
            5, 5);
    private static ThreadPool threadPool4ReportListChk = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_reportlistchk,
            5, 5);
    private static ThreadPool threadPool4ReportExport = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_reportexport,
            5, 5);
    private static ThreadPool threadPool4ScheduleChk = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_schedulechk,
            5, 5);
    private static ThreadPool threadPool4UpdateTempLinkInfo = BcmThreadPool.createCachedExecutorService(ThreadPoolService.pool_name_tempLinkInfo,
            10, 10);
    private static ThreadPool threadPool4glIntegrate = BcmThreadPool.createCachedExecutorService(pool_name_glIntegrate,5,5 );

    private static final Log log = LogFactory.getLog(ThreadPoolService.class);

    static {
        // This block comes after every pool field, so every pool created above is already in the
        // map when the listeners are registered.
        ThreadPoolExecutorHolder.entrySet().forEach(p -> {
            ConfigurationUtil.observeChange(p.getKey() + "_pool_maxthread", new ConfigurationChangeListener() {
                @Override
                public void onChange(Object key, Object newValue) {
                    // The new size is read back from the system property named after the pool, not
                    // taken from newValue.
                    Integer newMaxThread = Integer
                            .getInteger(p.getKey() + "_pool_maxthread");
                    // A missing or non-positive value leaves the pool unchanged.
                    if (newMaxThread != null && newMaxThread > 0) {
                        // The maximum is raised first when needed, then the core size changes. With
                        // an unbounded queue, the executor never starts threads beyond the core
                        // size, so the core size is the real limit.
                        if (newMaxThread > p.getValue().getMaximumPoolSize()) {
                            p.getValue().setMaximumPoolSize(newMaxThread);
                        }
                        p.getValue().setCorePoolSize(newMaxThread);
                        // Keeps the public counter in step with the adjust-oper sync pool's new
                        // size.
                        if (pool_name_adjustopersyncthread.equals(p.getKey())) {
                            pool_AdjustOperSync_MaxThread.set(newMaxThread);
                        }
                    }
                }
            });
        });
    }

    /**
     * 基础范围同步写线程池
     */
    public static void runInSyncThread(IRunner runner) {
        // The process id and all-in-one flag are read on the calling thread and re-applied inside
        // the worker, because the worker runs on a different thread from the caller.
        Object processId = ThreadCache.get("cache_node_prefix");
        boolean isAllInOne = AdjustCheckServiceHelper.isFromAllInOnExecute();
        doExecute(threadPool4Sync, () -> {
            // The timing line is written only when the runner returns normally. Example:
            // "bcm_syncThreadOpr-3--bcm--spentime-->120ms".
            long start = System.currentTimeMillis();
            if (isAllInOne) {
                ThreadCache.put("all_in_one_thread", true);
            }
            hintAllInOneFlag(processId);
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }

    /**
     * 合并报表提取公式、模板预检查基础公式使用的线程
     */
    public static void runFormularCollectThread(IRunner runner) {
        doExecute(threadPool4FumularCollect, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }

    /**
     * 定时同步执行模板公式使用的线程
     */
    public static void runTemplateFormularsSyncThread(IRunner runner) {
        // Uses the single-thread pool, so scheduled formula syncs never overlap one another.
        doExecute(threadPool4SyncFumulars, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }


    /**
     * merge chk thread app
     */
    public static void runMergeChkThread(IRunner runner) {
        // Same wrapping as the other entry points, but the log tag marks merge-check timings so
        // they can be told apart.
        doExecute(threadPool4MergeChkCollect, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--merge--chk--spendtime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }


    /**
     * reportlist chk thread app
     */
    public static void runReportListChkThread(IRunner runner) {
        doExecute(threadPool4ReportListChk, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--reportlist--chk--spendtime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }


    /**
     * schedule chk thread app
     */
    public static void runScheduleChkThread(IRunner runner) {
        doExecute(threadPool4ScheduleChk, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--schedule--chk--spendtime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }

    /**
     * Null, or a value whose string form is empty, leaves the cache untouched; otherwise the
     * string form is stored under the process-id key.
     */
    public static void hintAllInOneFlag(Object processId) {
        if (processId != null && StringUtils.isNotEmpty(processId.toString())) {
            ThreadCache.put("cache_node_prefix", processId + "");
        }
    }

    /**
     * 基础范围同步读&写线程池
     */
    public static void runInWaiting4Thread(IRunner... runners) {
        Object processId = ThreadCache.get("cache_node_prefix");
        boolean isAllInOne = AdjustCheckServiceHelper.isFromAllInOnExecute();
        // One count per runner; with no runners, await returns at once.
        CountDownLatch latch = new CountDownLatch(runners.length);
        for (IRunner runner : runners) {
            doExecute(threadPool4Sync, () -> {
                long start = System.currentTimeMillis();
                if (isAllInOne) {
                    ThreadCache.put("all_in_one_thread", true);
                }
                hintAllInOneFlag(processId);
                // countDown sits in finally so a failing runner still releases the waiting caller.
                // The runner's exception is not passed back to this method's caller, and no timing
                // line is logged for it.
                try {
                    runner.doRun();
                } finally {
                    latch.countDown();
                }
                log.info(String.format("%s--bcm--spentime-->%dms",
                        Thread.currentThread().getName(),
                        System.currentTimeMillis() - start));
            });
        }
        try {
            // Returns only after every runner has counted down; an interrupt while waiting is
            // logged and rethrown as a RuntimeException.
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 混合读&写线程池
     */
    public static <R> List<R> runInWaiting4Thread(Callable<R>... runners) {
        CountDownLatch latch = new CountDownLatch(runners.length);
        // results are added from several pool threads at once
        List<R> result = Collections.synchronizedList(new ArrayList<>(runners.length));
        List<Exception> errors = Collections.synchronizedList(new ArrayList<>());
        Object processId = ThreadCache.get("cache_node_prefix");
        boolean isAllInOne = AdjustCheckServiceHelper.isFromAllInOnExecute();
        // When the caller has no process id, a new global id is generated once here, so all tasks
        // of this batch share the same id.
        processId = processId == null ? ("" + GlobalIdUtil.genGlobalLongId()) : processId;
        Object processId2 = processId;
        for (Callable<R> runner : runners) {
            // Submitted directly rather than through doExecute, but each task still gets its own
            // request context built on the calling thread.
            threadPool4SyncOther.submit(() -> {
                try {
                    long start = System.currentTimeMillis();
                    if (isAllInOne) {
                        ThreadCache.put("all_in_one_thread", true);
                    }
                    hintAllInOneFlag(processId2);
                    // A callable that throws adds nothing; its failure is passed to the caller
                    // once every task has finished.
                    R call = runner.call();
                    // A call that returns null still adds a null entry, so after a fully
                    // successful batch the list size equals runners.length.
                    result.add(call);
                    log.info(String.format("%s--bcm--spentime-->%dms",
                            Thread.currentThread().getName(),
                            System.currentTimeMillis() - start));
                    return call;
                } catch (Exception e) {
                    log.error(e);
                    // The exception is recorded so the caller of this method receives it.
                    errors.add(e);
                    throw new RuntimeException(e);
                } finally {
                    latch.countDown();
                }
            }, createRequestContext());
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
        // Only the first error to be recorded is thrown, wrapped again; the others are only
        // logged, and results of the tasks that succeeded are dropped.
        if (!errors.isEmpty()) {
            throw new RuntimeException(errors.get(0));
        }
        return result;
    }

    public static void runInModelOlapThread(IRunner runner) {
        doExecute(threadPool4ModelOlap, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }

    public static void runInReportExportThread(IRunner runner) {
        doExecute(threadPool4ReportExport, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }

    /**
     * adjustoper 写线程池
     */
    public static void runInAdjustOperThread(IRunner runner) {
        doExecute(threadPool4AdjustOper, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }

    /**
     * adjustoper SYNC ONLY FOR DB
     */
    public static void runInAdjustOperSyncThread(IRunner runner) {
        // Runs on the pool whose size is tracked by pool_AdjustOperSync_MaxThread.
        doExecute(threadPool4AdjustOperSync, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }

    public static void runInIntegrateThread(IRunner runner) {
        doExecute(threadPoolIntegrateDetail, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }

    public static void runInGlIntegrateThread(IRunner runner) {
        doExecute(threadPool4glIntegrate, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }


    /**
     * 更新模板关联信息多线程池
     */
    public static void runInUpdateTemplateLinkInfoThread(IRunner runner) {
        doExecute(threadPool4UpdateTempLinkInfo, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }


    /**
     * calculate engine thread pool
     */
    public static void runInThread(IRunner runner) {
        // The pool size comes from the bcm_detail_pool_maxthread system property at load, 80 by
        // default.
        doExecute(threadPoolDetail, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }

    public static void upgradeServiceThread(IRunner runner) {
        doExecute(threadUserPermDetail, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }

    public static void upgradeModelThread(IRunner runner) {
        doExecute(threadModelPermUpgrade, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }

    /**
     * calculate engine thread pool for adjust
     */
    public static void runInThread4Unit(IRunner runner) {
        // The pool size comes from the bcm_unit_pool_maxthread system property at load, 100 by
        // default.
        doExecute(threadPool4Unit, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }

    /**
     * collect data specially thread pool
     */
    public static void runDataCollectThread(IRunner runner) {
        // Only five data-collect tasks run at once; further tasks wait in the unbounded queue.
        doExecute(threadPool4DataCollect, () -> {
            long start = System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms",
                    Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }

    private static void doExecute(ThreadPool threadPool, Runnable runner) {
        // Every submission gets its own context from createRequestContext, so tasks do not share a
        // context object.
        threadPool.execute(runner, createRequestContext());
    }

    /**
     * Must run on the submitting thread, because it copies the client and login IP from the
     * caller's current RequestContext; that is why the entry points call it at submission rather
     * than inside the task.
     */
    private static RequestContext createRequestContext() {
        RequestContext copy = RequestContextCreator.createForThreadPool();
        copy.setClient(RequestContext.get().getClient());
        copy.setLoginIP(RequestContext.get().getLoginIP());
        return copy;
    }


    static class BcmThreadPool {

        /**
         * The raw executor stays reachable through the holder map, so the static block can resize
         * it even though callers only see the wrapped ThreadPool.
         */
        private static ThreadPool createCachedExecutorService(String poolName, int coreThread, int maxThread) {
            return new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(genThreadPoolExecutor(poolName, coreThread, maxThread)));
        }

        private static ThreadPoolExecutor genThreadPoolExecutor(String poolName, int coreThread, int maxThread) {
            // Idle threads above the core size live 30 seconds; the queue has no capacity limit,
            // so submissions never block or get rejected for lack of space.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(coreThread, maxThread, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), new ThreadFactory() {
                // Counts per pool, so threads are named "<pool name>-1", "-2" and so on in
                // creation order, and the numbers keep rising as timed-out threads are replaced.
                private AtomicInteger atomicInteger = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
                }
            });
            // Core threads also end after 30 idle seconds, so an unused pool holds no threads.
            executor.allowCoreThreadTimeOut(true);
            // Registers the executor by pool name; a second pool with the same name would replace
            // the earlier entry.
            ThreadPoolExecutorHolder.put(poolName, executor);
            return executor;
        }

    }

}
