// Stand-in for the platform's BusinessDataWriter: writes objects to and deletes them from the in-memory store; see HOST.md "Data".
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class BusinessDataWriter {
    private BusinessDataWriter() {
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        return SaveServiceHelper.save(type, dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities, kd.bos.dataentity.OperateOption option) {
        // The option is ignored here, unlike the platform's writer, which applies it to the save.
        return SaveServiceHelper.save(type, dataEntities);
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        SaveServiceHelper.save(type, dataEntities);
    }

    public static int delete(String entity, QFilter[] filters) {
        return DeleteServiceHelper.delete(entity, filters);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return DeleteServiceHelper.delete(type, pks);
    }

    public static void save(DynamicObject dataEntity) {
        SaveServiceHelper.save(new DynamicObject[] {dataEntity});
    }
}
