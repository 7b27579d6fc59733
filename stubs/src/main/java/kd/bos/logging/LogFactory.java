// Stand-in for the platform's log factory: each log prints its level, name and message to stderr.
package kd.bos.logging;

import java.time.LocalDateTime;
import java.util.Arrays;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void print(String level, String msg, Throwable t) {
            synchronized (System.err) {
                System.err.println(LocalDateTime.now() + " " + level + " " + name + " - " + msg);
                if (t != null) {
                    t.printStackTrace();
                }
            }
        }

        /** Fills each {} with the next argument; a last Throwable argument is printed with its trace. */
        private void printf(String level, String format, Object[] args) {
            Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            for (int at; (at = format.indexOf("{}", from)) >= 0 && i < args.length; from = at + 2) {
                sb.append(format, from, at).append(args[i] instanceof Object[] ? Arrays.deepToString((Object[]) args[i]) : String.valueOf(args[i]));
                i++;
            }
            sb.append(format.substring(from));
            print(level, sb.toString(), t);
        }

        @Override
        public boolean isDebugEnabled() {
            return Boolean.getBoolean("bcm.log.debug");
        }

        @Override
        public void debug(String msg) {
            debug(msg, (Throwable) null);
        }

        @Override
        public void debug(String format, Object... args) {
            if (isDebugEnabled()) {
                printf("DEBUG", format, args);
            }
        }

        @Override
        public void debug(String msg, Throwable t) {
            if (isDebugEnabled()) {
                print("DEBUG", msg, t);
            }
        }

        @Override
        public void info(String msg) {
            print("INFO", msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            printf("INFO", format, args);
        }

        @Override
        public void info(String msg, Throwable t) {
            print("INFO", msg, t);
        }

        @Override
        public void warn(String msg) {
            print("WARN", msg, null);
        }

        @Override
        public void warn(String format, Object... args) {
            printf("WARN", format, args);
        }

        @Override
        public void warn(String msg, Throwable t) {
            print("WARN", msg, t);
        }

        @Override
        public void warn(Throwable t) {
            print("WARN", String.valueOf(t), t);
        }

        @Override
        public void error(String msg) {
            print("ERROR", msg, null);
        }

        @Override
        public void error(String format, Object... args) {
            printf("ERROR", format, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            print("ERROR", msg, t);
        }

        @Override
        public void error(Throwable t) {
            print("ERROR", String.valueOf(t), t);
        }
    }
}
