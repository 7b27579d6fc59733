package kd.fi.bcm.business.innertrade.model;

/**
 * The outcome of generating inner-trade working paper data: the merged table, or the message why it
 * failed.
 */
public class IntrMergeResult {

    private final boolean success;
    private final String message;
    private final IntrTable table;

    private IntrMergeResult(boolean success, String message, IntrTable table) {
        this.success = success;
        this.message = message;
        this.table = table;
    }

    public static IntrMergeResult success(IntrTable table) {
        return new IntrMergeResult(true, null, table);
    }

    public static IntrMergeResult fail(String message) {
        return new IntrMergeResult(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public IntrTable getTable() {
        return table;
    }
}
