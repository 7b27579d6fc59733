// Stand-in for the platform's BusinessDataReader: reads stored objects from the in-memory store; see HOST.md "Data".
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BusinessDataReader {
    private BusinessDataReader() {
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type, boolean loadReferenceData) {
        return BusinessDataServiceHelper.load(pks, type);
    }
}
