/*
 * Runs spreadsheet validators against one adjustment model and sheet, in the order they were
 * added. It stops running further checks once the shared error catcher reports a failure. Each
 * added validator gets the same error catcher and operation context, so all results collect in one
 * place and every validator can see the operation key stored in the context.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.LinkedHashMap;
import java.util.List;

import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.formplugin.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.spread.domain.view.Sheet;

public class AdjustSpreadValidatorExecute {

    private final AdjustOperationContext ctx;
    private final AdjustModel adjustModel;
    private final Sheet sheet;

    /**
     * Rows affected by validation, taken from the first validator that ran and returned a non-null
     * list. It stays null if none did.
     */
    private List<Integer> effectRowList;


    /**
     * 创建校验器的有序Map集合
     */
    private final LinkedHashMap<Class<? extends AbstractSpreadValidator>, AbstractSpreadValidator> validators;

    /**
     * 校验结果及错误定位
     */
    protected AdjustErrorCatcher errorCatcher;

    public AdjustSpreadValidatorExecute(AdjustErrorCatcher errorCatcher, AdjustModel adjustModel, Sheet sheet) {
        this(errorCatcher, new AdjustOperationContext(adjustModel.getModelId()), adjustModel, sheet);
    }

    public AdjustSpreadValidatorExecute(AdjustErrorCatcher errorCatcher, AdjustOperationContext ctx, AdjustModel adjustModel, Sheet sheet) {
        this.validators = new LinkedHashMap<>(16);
        this.adjustModel = adjustModel;
        this.sheet = sheet;
        this.ctx = ctx;
        this.errorCatcher = errorCatcher;
    }

    public AdjustErrorCatcher getErrorCatcher() {
        return this.errorCatcher;
    }

    /**
     * 添加校验项
     */
    public void addValidator(AbstractSpreadValidator validator) {
        validator.setErrorCatcher(getErrorCatcher());
        validator.setCtx(ctx);
        // Validators are keyed by class, so adding a second instance of the same class replaces
        // the first one but keeps its original place in the run order.
        this.validators.put(validator.getClass(), validator);
    }

    /**
     * 执行校验，校验前会将adjustModel、sheet设置到Validator中
     */
    public void excute() {
        this.validators.forEach((type, validator) -> {
            // Success is checked before each validator rather than once, so a failure recorded by
            // one validator skips every later one.
            if (this.isSuccess()) {
                validator.setCheckData(this.adjustModel, this.sheet);
                validator.validate();
                if (effectRowList == null)
                    effectRowList = validator.getEffectRows();
            }
        });
    }

    /**
     * 是否全部校验通过
     */
    public boolean isSuccess() {
        return this.getErrorCatcher().isSuccess();
    }


    public String getOperationKey() {
        return (String) ctx.getSingleUserObject("OperationKey");
    }

    public void setOperationKey(String operationKey) {
        // Existing entries are removed first so the context holds a single operation key, which
        // getSingleUserObject then returns.
        ctx.getUserObject().removeAll("OperationKey");
        ctx.addUserObject("OperationKey", operationKey);
    }

    public List<Integer> getEffectRows() {
        return this.effectRowList;
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

}
