// Stand-in for the platform's in-memory span trace: a timed span.
package kd.bos.trace.tracer;

import kd.bos.trace.TraceSpan;

public class MemSpanTrace extends TraceSpan {
    private MemSpanTrace(String type, String name) {
        super(type, name);
    }

    public static MemSpanTrace create(String type, String name) {
        return new MemSpanTrace(type, name);
    }
}
