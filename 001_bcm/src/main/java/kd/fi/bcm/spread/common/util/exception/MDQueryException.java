/*
 * An unchecked exception for a failed multi-dimensional query, with a message and an optional
 * underlying cause.
 */
package kd.fi.bcm.spread.common.util.exception;

/** A failed query of multi-dimensional data. */
public class MDQueryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MDQueryException(String message) {
        super(message);
    }

    public MDQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
