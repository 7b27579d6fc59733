/*
 * Unchecked exception with only a message; throwers need not declare it.
 */
package kd.fi.bcm.spread.formula;

public class ParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
