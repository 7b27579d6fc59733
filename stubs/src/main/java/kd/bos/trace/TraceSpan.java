// Stand-in for the platform's trace span: measures the time of a block; at close the time goes to the log at debug level.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog(TraceSpan.class);
    private final String name;
    private final long start = System.currentTimeMillis();
    private final Map<String, String> tags = new LinkedHashMap<>();

    public TraceSpan(String type, String name) {
        this.name = type + ":" + name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        LOG.debug("span " + name + " " + tags + " " + (System.currentTimeMillis() - start) + "ms");
    }
}
