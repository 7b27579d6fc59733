// Stand-in helper: the operation log, kept in memory and printed to stderr.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public final class AppLogs implements ILogService {
    public static final AppLogs INSTANCE = new AppLogs();
    private final List<AppLogInfo> logs = new ArrayList<>();

    private AppLogs() {
    }

    @Override
    public synchronized void addLog(AppLogInfo logInfo) {
        logs.add(logInfo);
        System.err.println("[operation log] " + logInfo);
    }

    @Override
    public synchronized void addBatchLog(List<AppLogInfo> logInfos) {
        logInfos.forEach(this::addLog);
    }

    public synchronized List<AppLogInfo> getLogs() {
        return new ArrayList<>(logs);
    }
}
