// Stand-in for the platform's login error codes.
package kd.bos.login.utils;

import kd.bos.exception.ErrorCode;

public final class ErrorCodeUtils {
    private ErrorCodeUtils() {
    }

    public static ErrorCode getSystemErrorCode(String message) {
        return new ErrorCode("bos.systemError", message);
    }
}
