// Stand-in for the platform's SaveServiceHelper: stores objects in the in-memory store, giving ids where missing and
// filling creator/createtime/modifier/modifytime where the entity has them; see HOST.md "Data".
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            store(obj);
        }
        return dataEntities;
    }

    private static void store(DynamicObject obj) {
        Store.stamp(obj);
        Store.save(obj);
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object obj : dataEntities) {
            store((DynamicObject) obj);
        }
        return dataEntities;
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities, OperateOption option) {
        return save(type, dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            update(obj);
        }
    }

    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        update(dataEntities);
    }

    /**
     * Writes an object: one read from the store whole; a new one that names a stored id writes the properties set on
     * it (say id and sequence) into the stored object, whose other properties stay.
     */
    public static void update(DynamicObject dataEntity) {
        DynamicObject stored = dataEntity.getDataEntityState().getFromDatabase() || dataEntity.getPkValue() == null ? null
                : Store.get(dataEntity.getDataEntityType().getName(), dataEntity.getPkValue());
        if (stored == null) {
            store(dataEntity);
            return;
        }
        for (String property : dataEntity.getLastDirty()) {
            stored.set(property, dataEntity.get(property));
        }
        store(stored);
    }

    /** The store keeps no cache apart from its data: nothing to clear. */
    public static void clearDataEntityCache(String entity) {
    }
}
