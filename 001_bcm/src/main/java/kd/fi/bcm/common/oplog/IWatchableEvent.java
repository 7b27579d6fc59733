package kd.fi.bcm.common.oplog;

/** An event of a form that the operation log may record. */
public interface IWatchableEvent {

    String getId();

    /** The control or item the event comes from. */
    String getSubSourceKey();

    boolean isCanceled();
}
