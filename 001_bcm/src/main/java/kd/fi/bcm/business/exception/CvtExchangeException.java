package kd.fi.bcm.business.exception;

import kd.bos.exception.KDBizException;

/**
 * A currency translation cannot get the exchange rate it needs; the message tells which.
 */
public class CvtExchangeException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public CvtExchangeException(String message) {
        super(message);
    }
}
