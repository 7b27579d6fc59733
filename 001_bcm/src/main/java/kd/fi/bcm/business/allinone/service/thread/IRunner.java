package kd.fi.bcm.business.allinone.service.thread;

/**
 * Work handed to a thread pool.
 */
@FunctionalInterface
public interface IRunner {

    void doRun();
}
