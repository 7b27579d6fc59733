package kd.fi.bcm.computing.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;

/** Splits work into batches or pages and runs it in the caller's thread, on a pool, or in the background. */
public class BatchProcessHelper {

    /** Whether work is bound by the processor or by input and output; it sets the default number of threads. */
    public enum Scene {
        CPU, IO
    }

    public static final int CPU_SCENE_RECOMMEND_THREAD = Math.max(1, Runtime.getRuntime().availableProcessors());
    private static final int IO_SCENE_RECOMMEND_THREAD = CPU_SCENE_RECOMMEND_THREAD * 2;
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "bcm-batch-async");
        t.setDaemon(true);
        return t;
    });

    /** Hands the list to the consumer in consecutive parts of at most batchSize elements. */
    public static <T> void batchConsume(List<T> list, int batchSize, Consumer<List<T>> consumer) {
        for (int i = 0; i < list.size(); i += batchSize) {
            consumer.accept(list.subList(i, Math.min(i + batchSize, list.size())));
        }
    }

    /** Calls the consumer with each page index 0, 1, ... for total rows in pages of pageSize. */
    public static void pageConsume(int total, int pageSize, Consumer<Integer> consumer) {
        int pages = (total + pageSize - 1) / pageSize;
        for (int i = 0; i < pages; i++) {
            consumer.accept(i);
        }
    }

    /**
     * Applies fn to every element, batchSize elements at a time; the elements of a batch run side by side
     * on the processors. The results keep the list's order.
     */
    public static <T, R> List<R> handle(List<T> list, Function<T, R> fn, int batchSize) {
        return handle(list, fn, batchSize, CPU_SCENE_RECOMMEND_THREAD);
    }

    private static <T, R> List<R> handle(List<T> list, Function<T, R> fn, int batchSize, int threads) {
        List<R> result = new ArrayList<>(list.size());
        if (list.isEmpty()) {
            return result;
        }
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(threads, list.size())));
        try {
            for (int i = 0; i < list.size(); i += Math.max(1, batchSize)) {
                List<Future<R>> futures = new ArrayList<>();
                for (T t : list.subList(i, Math.min(i + Math.max(1, batchSize), list.size()))) {
                    futures.add(pool.submit(() -> fn.apply(t)));
                }
                for (Future<R> f : futures) {
                    result.add(get(f));
                }
            }
        } finally {
            pool.shutdown();
        }
        return result;
    }

    /** Runs the task in the background; an exception it throws goes to the thread's uncaught exception handler. */
    public static void handleAsync(Runnable task) {
        ASYNC.execute(task);
    }

    /**
     * Applies fn to the list at once when it has at most threshold elements, else to parts of batchSize
     * elements on threads threads (or the scene's default when null); the results are joined in order.
     */
    public static <T, R> List<R> batchHandle(List<T> list, int threshold, int batchSize, Function<List<T>, List<R>> fn,
            Integer threads, Scene scene) {
        if (list.size() <= threshold) {
            return new ArrayList<>(fn.apply(list));
        }
        List<List<T>> parts = new ArrayList<>();
        batchConsume(list, batchSize, parts::add);
        int n = threads != null ? threads : scene == Scene.IO ? IO_SCENE_RECOMMEND_THREAD : CPU_SCENE_RECOMMEND_THREAD;
        List<R> result = new ArrayList<>(list.size());
        for (List<R> part : handle(parts, fn, parts.size(), n)) {
            result.addAll(part);
        }
        return result;
    }

    private static <R> R get(Future<R> f) {
        try {
            return f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        }
    }
}
