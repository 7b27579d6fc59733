package kd.fi.bcm.formplugin.report.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * The data types (datatype) of the members of one dimension of a model, read once: member number -> type.
 */
public class DataTypeAcctCacheInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String dimNumber;
    private final Map<String, String> memberTypes = new HashMap<>();

    public DataTypeAcctCacheInfo(long modelId, String entityNumber, String dimNumber) {
        this.dimNumber = dimNumber;
        if (entityNumber == null) {
            return;
        }
        for (DynamicObject m : QueryServiceHelper.query(entityNumber, "number,datatype",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            memberTypes.put(m.getString("number"), m.getString("datatype"));
        }
    }

    public String getDimNumber() {
        return dimNumber;
    }

    /** The data type of the member of the dimension; the default type for an unknown member. */
    public DataTypeEnum getMemberDataTypeEnum(String dimNumber, String memberNumber) {
        return DataTypeEnum.getDataTypeEnumByIndex(memberTypes.get(memberNumber));
    }
}
