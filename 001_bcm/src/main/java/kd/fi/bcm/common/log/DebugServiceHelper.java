package kd.fi.bcm.common.log;

/** Debug switches, read from the system properties bcm.debug and bcm.debug.invelim. */
public class DebugServiceHelper {

    public static boolean isDebugModel() {
        return Boolean.getBoolean("bcm.debug");
    }

    public static boolean isDebugInvElim() {
        return isDebugModel() || Boolean.getBoolean("bcm.debug.invelim");
    }
}
