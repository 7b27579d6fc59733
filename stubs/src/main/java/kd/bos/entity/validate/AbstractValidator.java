// Stand-in for the platform's operation validator: checks the operation's data entities and collects error messages.
package kd.bos.entity.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    private DynamicObject[] dataEntities = new DynamicObject[0];
    private String operateKey;
    private ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    /** Called by the host before validate(). */
    public void initialize(String operateKey, DynamicObject[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
        this.validateResult = new ValidateResult();
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addErrorMessage(DynamicObject dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(DynamicObject dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    private void addMessage(DynamicObject dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo(getClass().getSimpleName(), level,
                dataEntity == null ? null : dataEntity.getPkValue());
        info.setMessage(message);
        validateResult.addErrorInfo(info);
    }
}
