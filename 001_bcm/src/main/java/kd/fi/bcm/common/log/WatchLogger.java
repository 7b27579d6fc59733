package kd.fi.bcm.common.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** A log that can also time a step: startWatch() marks the start, infoEnd(msg) logs msg with the elapsed time. */
public class WatchLogger {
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

    public boolean isWatch() {
        return watch;
    }

    public void startWatch() {
        start.set(System.currentTimeMillis());
    }

    public void resetWatch() {
        start.set(System.currentTimeMillis());
    }

    public long elapsed() {
        Long begin = start.get();
        return begin == null ? 0L : System.currentTimeMillis() - begin;
    }

    public void infoEnd(String msg) {
        log.info(msg + " : " + elapsed() + "ms");
        start.set(System.currentTimeMillis());
    }

    public void info(String msg) {
        log.info(msg);
    }

    public void debug(String msg) {
        log.debug(msg);
    }

    public void warn(String msg) {
        log.warn(msg);
    }

    public void error(String msg) {
        log.error(msg);
    }

    public void error(Throwable t) {
        log.error(t);
    }

    public void error(String msg, Throwable t) {
        log.error(msg, t);
    }
}
