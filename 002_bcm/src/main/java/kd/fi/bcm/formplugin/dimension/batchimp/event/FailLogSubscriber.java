/*
 * Logs each failed member import together with the failed-row count that the current thread's
 * import logger holds so far; success events are ignored.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.event;

import java.util.function.Consumer;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 记录导入失败的成员；importLogger 为当前批次（导入线程）的导入日志
 */
public class FailLogSubscriber implements Consumer<ImportFinishEvent> {
    private static final Log LOG = LogFactory.getLog(FailLogSubscriber.class);

    /**
     * Per-thread logger; it must be set on the thread that sends the events, since
     * ImportEventHelper calls subscribers on that thread.
     */
    public static final ThreadLocal<ImportLogger> importLogger = new ThreadLocal<>();

    @Override
    public void accept(ImportFinishEvent event) {
        if (event.getStatus() != ImportFinishEvent.ImportStatus.FAIL) {
            return;
        }
        ImportLogger logger = importLogger.get();
        // With no logger set on this thread, the count shows 0.
        LOG.info(String.format("dimension_import_fail: model %s, dimension %s, member %s, failed rows so far: %s",
                event.getModelId(), event.getDimensionId(), event.getNumber(), logger == null ? 0 : logger.getFailed()));
    }
}
