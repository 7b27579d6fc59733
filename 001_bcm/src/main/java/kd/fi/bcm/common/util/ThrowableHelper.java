/*
 * Turns throwables into text for logs: the whole printed stack with its causes, the calling
 * thread's current stack, or the deepest cause's message with a bounded number of its frames.
 */
package kd.fi.bcm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {

    public static String toString(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        // printStackTrace writes the same text as it would to the console, every cause included,
        // into the in-memory writer.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String printError(Throwable t) {
        return toString(t);
    }

    public static String getThreadTrace() {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            sb.append(e).append('\n');
        }
        return sb.toString();
    }

    /** The message of the deepest cause, followed by at most {@code lines} lines of its stack. */
    public static String generateFirstThreadCauseMessageInfo(Throwable t, int lines) {
        if (t == null) {
            return "";
        }
        Throwable root = t;
        // Follows the causes down to the last one, and the self-cause test ends the loop; e.g. A
        // caused by B caused by C yields C.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(root.getMessage() != null ? root.getMessage() : root.getClass().getName());
        StackTraceElement[] trace = root.getStackTrace();
        for (int i = 0; i < trace.length && i < lines; i++) {
            sb.append('\n').append("\tat ").append(trace[i]);
        }
        return sb.toString();
    }
}
