// Stand-in for the platform's system parameters: from the settings.
package kd.bos.servicehelper.parameter;

import kd.bos.host.Settings;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static boolean isShowStackTrace() {
        return Boolean.parseBoolean(Settings.get("showstacktrace", "false"));
    }
}
