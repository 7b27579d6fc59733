// Stand-in for the platform's operation log helper: adds to the stand-in's operation log.
package kd.bos.servicehelper.log;

import kd.bos.host.AppLogs;
import kd.bos.log.api.AppLogInfo;

public final class LogServiceHelper {
    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo logInfo) {
        AppLogs.INSTANCE.addLog(logInfo);
    }
}
