package kd.fi.bcm.business.allinone.service.thread;

/**
 * Work run when the JVM shuts down.
 */
@FunctionalInterface
public interface IHook {

    void doHook();
}
