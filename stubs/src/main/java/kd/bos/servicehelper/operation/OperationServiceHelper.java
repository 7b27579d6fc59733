// Stand-in for the platform's OperationServiceHelper: runs an entity operation (save or delete by its registered type) on the store; see HOST.md "Data".
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.FormSpec;
import kd.bos.host.Store;

/**
 * Only operations whose registered type is save or delete run here, with the option ignored. Any
 * other type fails with success false. Neither case runs the validations or operation plug-ins
 * that the platform runs.
 */
public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /** The operation's type comes from the registry (key -> type); save stores the objects, delete removes them by id. */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] dataEntitiesOrPks, OperateOption option) {
        FormSpec spec = Store.spec(entity);
        String type = spec != null ? spec.getOperations().getOrDefault(operationKey, operationKey) : operationKey;
        if (type.contains(":")) {
            type = type.substring(0, type.indexOf(':'));
        }
        OperationResult result = new OperationResult();
        result.setOperationKey(operationKey);
        switch (type) {
            case "save":
                for (Object o : dataEntitiesOrPks) {
                    SaveServiceHelper.save(new DynamicObject[] {(DynamicObject) o});
                    result.addSuccessPkId(((DynamicObject) o).getPkValue());
                }
                break;
            case "delete":
                for (Object o : dataEntitiesOrPks) {
                    Object pk = o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
                    DeleteServiceHelper.delete(entity, new Object[] {pk});
                    result.addSuccessPkId(pk);
                }
                break;
            default:
                result.setSuccess(false);
                result.setMessage("operation " + operationKey + " of " + entity + " has no type this host runs");
                return result;
        }
        result.setBillCount(dataEntitiesOrPks.length);
        result.setSuccess(true);
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        return executeOperate(operationKey, entity, (Object[]) dataEntities, option);
    }
}
