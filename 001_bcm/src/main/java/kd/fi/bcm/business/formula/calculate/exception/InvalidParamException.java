package kd.fi.bcm.business.formula.calculate.exception;

/**
 * A function was called with parameters it cannot take.
 */
public class InvalidParamException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidParamException(String message) {
        super(message);
    }
}
