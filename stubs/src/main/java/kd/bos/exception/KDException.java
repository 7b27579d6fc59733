// Stand-in for the platform's exception: an error code whose message is formatted with the arguments.
package kd.bos.exception;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.stream.Collectors;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode code, Object[] args) {
        Object[] a = args == null ? new Object[0] : args;
        String joined = Arrays.stream(a).map(String::valueOf).collect(Collectors.joining(" "));
        if (code == null || code.getMessage() == null) {
            return a.length == 0 ? null : joined;
        }
        String msg = code.getMessage();
        if (a.length == 0) {
            return msg;
        }
        if (msg.contains("%")) {
            try {
                return String.format(msg, a);
            } catch (IllegalFormatException e) {
                return msg + " " + joined;
            }
        }
        return msg + " " + joined;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
