// Stand-in for the platform's SaveServiceHelper: stores objects in the in-memory store, giving ids where missing and
// filling creator/createtime/modifier/modifytime where the entity has them; see HOST.md "Data".
package kd.bos.servicehelper.operation;

import java.sql.Timestamp;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Settings;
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

    /** Stores the object; where its entity has them, a new one gets creator and createtime, each save modifier and modifytime. */
    private static void store(DynamicObject obj) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        boolean isNew = !Store.exists(obj.getDataEntityType().getName(), obj.getPkValue());
        for (String field : new String[] {"creator", "createtime", "modifier", "modifytime"}) {
            if (obj.containsProperty(field) && !(field.startsWith("create") && (!isNew || obj.get(field) != null))) {
                obj.set(field, field.endsWith("time") ? now : currentUser());
            }
        }
        Store.save(obj);
    }

    private static DynamicObject currentUser() {
        DynamicObject user = Store.get("bos_user", Settings.getUserId());
        if (user == null) {
            user = Store.newObject("bos_user");
            user.setPkValue(Settings.getUserId());
        }
        return user;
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
        save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        store(dataEntity);
    }

    /** The store keeps no cache apart from its data: nothing to clear. */
    public static void clearDataEntityCache(String entity) {
    }
}
