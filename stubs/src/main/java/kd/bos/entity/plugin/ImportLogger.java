// Stand-in for the platform's import logger: the messages of an import per row and the count of failed rows.
package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<ImportLog> logs = new ArrayList<>();
    private int failed;

    public ImportLogger log(int rowIndex, String message) {
        logs.add(new ImportLog(rowIndex, message));
        return this;
    }

    /** Logs the error's stack trace for the row. */
    public ImportLogger log(int rowIndex, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        return log(rowIndex, trace.toString());
    }

    /** Counts the row of the last message as failed. */
    public ImportLogger fail() {
        failed++;
        return this;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public List<ImportLog> getLogs() {
        return logs;
    }

    public static class ImportLog {
        private final int rowIndex;
        private final String message;

        public ImportLog(String message) {
            this(-1, message);
        }

        public ImportLog(int rowIndex, String message) {
            this.rowIndex = rowIndex;
            this.message = message;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public String getMessage() {
            return message;
        }
    }
}
