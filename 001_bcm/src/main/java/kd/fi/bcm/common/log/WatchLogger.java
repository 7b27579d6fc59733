package kd.fi.bcm.common.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A log that can also time a step: startWatch() marks the start, infoEnd(msg) logs msg with the
 * time since. The start is kept per thread, so one logger serves many threads.
 */
public class WatchLogger implements Log {
    private final Log log;
    private final boolean watch;
    private final ThreadLocal<Long> start = new ThreadLocal<>();

    public WatchLogger(Class<?> clazz) {
        this(false, clazz);
    }

    public WatchLogger(boolean watch, Class<?> clazz) {
        this.watch = watch;
        this.log = LogFactory.getLog(clazz);
    }

    public void startWatch() {
        start.set(System.currentTimeMillis());
    }

    public void resetWatch() {
        start.set(System.currentTimeMillis());
    }

    /** Milliseconds since the watch was started on this thread. */
    public long elapsed() {
        Long begin = start.get();
        return begin == null ? 0L : System.currentTimeMillis() - begin;
    }

    /** Logs the message with the time since the start (at info level for a watching logger, else debug), and starts again. */
    public void infoEnd(String msg) {
        String text = msg + " : " + elapsed() + "ms";
        if (watch) {
            log.info(text);
        } else {
            log.debug(text);
        }
        start.set(System.currentTimeMillis());
    }

    @Override
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    @Override
    public void debug(String msg) {
        log.debug(msg);
    }

    @Override
    public void debug(String msg, Throwable t) {
        log.debug(msg, t);
    }

    @Override
    public void debug(String format, Object... args) {
        log.debug(format, args);
    }

    @Override
    public void info(String msg) {
        log.info(msg);
    }

    @Override
    public void info(String msg, Throwable t) {
        log.info(msg, t);
    }

    @Override
    public void info(String format, Object... args) {
        log.info(format, args);
    }

    @Override
    public void warn(String msg) {
        log.warn(msg);
    }

    @Override
    public void warn(String msg, Throwable t) {
        log.warn(msg, t);
    }

    @Override
    public void warn(String format, Object... args) {
        log.warn(format, args);
    }

    @Override
    public void warn(Throwable t) {
        log.warn(t);
    }

    @Override
    public void error(String msg) {
        log.error(msg);
    }

    @Override
    public void error(String msg, Throwable t) {
        log.error(msg, t);
    }

    @Override
    public void error(String format, Object... args) {
        log.error(format, args);
    }

    @Override
    public void error(Throwable t) {
        log.error(t);
    }
}
