package kd.fi.bcm.common.exception;

/** An error that is shown to the user as a tip. */
public class NotificationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotificationException(String message) {
        super(message);
    }

    public NotificationException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
