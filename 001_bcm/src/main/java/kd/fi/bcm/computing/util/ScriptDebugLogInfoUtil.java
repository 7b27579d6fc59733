package kd.fi.bcm.computing.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The debug log of business rules run for a task: formatted, collected per key and read back. */
public class ScriptDebugLogInfoUtil {

    private static final Map<String, StringBuffer> LOGS = new ConcurrentHashMap<>();

    /** One log line: the common members and the rules run. */
    public static String formatBizLogInfo(String commonParam, List<Long> ruleIds) {
        return "[" + commonParam + "] rules " + ruleIds + System.lineSeparator();
    }

    public static void collectLog2Cache(String key, String log) {
        LOGS.computeIfAbsent(key, k -> new StringBuffer()).append(log);
    }

    /** The log collected under the key, "" when none. */
    public static String getCollectLogs(String key) {
        StringBuffer sb = LOGS.get(key);
        return sb == null ? "" : sb.toString();
    }
}
