package kd.fi.bcm.fel.exception;

/** An expression that cannot be parsed or evaluated. */
public class EvalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EvalException(String message) {
        super(message);
    }

    public EvalException(String message, Throwable cause) {
        super(message, cause);
    }
}
