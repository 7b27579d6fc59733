package kd.fi.bcm.business.extdata.sql.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Extended data cannot be saved: a parameter is missing or a value does not fit its column.
 */
public class EDSaveException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public EDSaveException(String message) {
        super(message);
    }

    public EDSaveException(ErrorCode errorCode) {
        super(errorCode);
    }
}
