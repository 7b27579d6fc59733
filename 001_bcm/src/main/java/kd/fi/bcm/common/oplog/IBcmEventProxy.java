package kd.fi.bcm.common.oplog;

/** Passes a plug-in's events on and tells whether an event is to be logged. */
public interface IBcmEventProxy<T extends IWatchableEvent> {

    /** The plug-in whose events are passed on. */
    Object getWatchInstance();

    boolean isMonitor(T event);
}
