package kd.fi.bcm.formplugin.report.export;

/** A sheet whose spread JSON cannot be converted to a workbook. */
public class UnSupportSpreadJsonException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnSupportSpreadJsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
