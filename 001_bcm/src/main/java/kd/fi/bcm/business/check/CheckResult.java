package kd.fi.bcm.business.check;

import java.io.Serializable;

/**
 * The outcome of a check run: error code "success" or "fail", a message, and the data produced.
 */
public class CheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String errorCode = "success";
    private String message;
    private Object data;

    public static CheckResult success(Object data) {
        CheckResult result = new CheckResult();
        result.data = data;
        return result;
    }

    public static CheckResult fail(String message) {
        CheckResult result = new CheckResult();
        result.errorCode = "fail";
        result.message = message;
        return result;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
