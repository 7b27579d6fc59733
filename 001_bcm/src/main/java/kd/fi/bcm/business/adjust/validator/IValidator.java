package kd.fi.bcm.business.adjust.validator;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * A check run by AdjustValidatorExecute over the data T; failures go into the shared result.
 */
public interface IValidator<T> {

    void setCtx(AdjustOperationContext ctx);

    void setValidateResult(OperationResult validateResult);

    void setAdjLog(AdjRecordLog adjLog);

    void setCheckData(T checkData);

    void setOnlyWarning(Boolean onlyWarning);

    Boolean isOnlyWarning();

    Boolean isContinueValidate(T checkData);

    void validate();
}
