package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.fi.bcm.business.util.WatchLoggerUtil;

/**
 * Collects the debug log of an adjustment generation: key/message pairs of the current section,
 * closed into text by end; log returns all closed sections. Nothing is collected unless debug
 * logging is on.
 */
public class DebugLogCollector {

    private final boolean debug;
    private final Map<String, String> current = new LinkedHashMap<>();
    private final List<String> sections = new ArrayList<>();

    public DebugLogCollector() {
        this.debug = WatchLoggerUtil.isDebug();
    }

    public boolean isDebug() {
        return debug;
    }

    public void addDebugLog(Consumer<Map<String, String>> filler) {
        if (debug) {
            Map<String, String> entries = new LinkedHashMap<>();
            filler.accept(entries);
            entries.forEach(this::put);
        }
    }

    public void addDebugLog(String key, Supplier<String> message) {
        if (debug) {
            String text = message.get();
            if (text != null) {
                put(key, text);
            }
        }
    }

    public void addDebugLog(String key, String message) {
        if (debug && message != null) {
            put(key, message);
        }
    }

    private void put(String key, String message) {
        current.merge(key, message, (a, b) -> a + ";" + b);
    }

    public void end(String header) {
        end(header, "\n");
    }

    /** Closes the current section as header, the entries joined by separator, and "}". */
    public void end(String header, String separator) {
        if (current.isEmpty()) {
            return;
        }
        StringJoiner joiner = new StringJoiner(separator, header, "}");
        current.forEach((k, v) -> joiner.add(k.isEmpty() ? v : k + ":" + v));
        sections.add(joiner.toString());
        current.clear();
    }

    public String log() {
        return String.join("\n", sections);
    }
}
