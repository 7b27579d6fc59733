// Stand-in for the platform's operation error message.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo extends OperateInfo {
    private static final long serialVersionUID = 1L;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        super(errorCode, level, pkValue);
    }

    /** Its message. */
    @Override
    public String toString() {
        return String.valueOf(getMessage());
    }
}
