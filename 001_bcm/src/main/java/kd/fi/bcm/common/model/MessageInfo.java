/*
 * Pairs one result message with an error flag, both fixed at construction; toString returns just
 * the text, so a list of these prints as its messages.
 */
package kd.fi.bcm.common.model;

import java.io.Serializable;

/** One message of a result, with whether it is an error. */
public class MessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String message;
    private final boolean error;

    public MessageInfo(String message, boolean error) {
        this.message = message;
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        return message;
    }
}
