// Stand-in helper: runs an entity operation's service plug-ins and validators around the operation's own work.
package kd.bos.host;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class OperationPlugIns {
    private OperationPlugIns() {
    }

    /**
     * Fires the plug-ins' events in the platform's order; validators' errors or a cancel stop the operation
     * before work runs. Returns whether work ran; the validation results land in the result.
     */
    public static boolean run(List<AbstractOperationServicePlugIn> plugIns, String operationKey,
            DynamicObject[] dataEntities, OperationResult result, Runnable work) {
        // The fields plug-ins add here go unread; plug-ins get the entities as passed, whereas the
        // platform loads only the prepared fields.
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.onPreparePropertys(prepare);
            p.onAddValidators(validators);
        }
        for (AbstractValidator v : validators.getValidators()) {
            v.initialize(operationKey, dataEntities);
            v.validate();
            result.getValidateResult().addValidateError(v.getValidateResult());
        }
        if (!result.getValidateResult().isSuccess()) {
            result.setSuccess(false);
            return false;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, dataEntities);
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            return false;
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, dataEntities);
        plugIns.forEach(p -> p.beginOperationTransaction(begin));
        // No transaction wraps work, so a throw from endOperationTransaction leaves its writes in
        // place, unlike the platform's rollback.
        work.run();
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, dataEntities);
        plugIns.forEach(p -> p.endOperationTransaction(end));
        AfterOperationArgs after = new AfterOperationArgs(operationKey, dataEntities);
        plugIns.forEach(p -> p.afterExecuteOperationTransaction(after));
        return true;
    }
}
