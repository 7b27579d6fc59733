package kd.fi.bcm.business.extdata.sql.exception;

import kd.bos.exception.KDBizException;

/**
 * A query of extended data failed, e.g. a read outside the rows.
 */
public class EDQueryException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public EDQueryException(String message) {
        super(message);
    }
}
