// Stand-in for the platform's logger: messages go to stderr.
package kd.bos.logging;

public interface Log {
    boolean isDebugEnabled();

    void debug(String msg);

    void debug(String msg, Throwable t);

    void debug(String format, Object... args);

    void info(String msg);

    void info(String msg, Throwable t);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void warn(String format, Object... args);

    void warn(Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String format, Object... args);

    void error(Throwable t);
}
