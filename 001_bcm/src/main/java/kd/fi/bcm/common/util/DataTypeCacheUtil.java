/*
 * Reads every member of the dimension from the member cache and maps "dim_number" to its data
 * type; a member without a datatype property passes null to the enum lookup, and a repeated number
 * keeps the last type.
 */
package kd.fi.bcm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;

public class DataTypeCacheUtil {

    /** "dimension number_member number" -> data type, for the members of the dimension. */
    public static Map<String, DataTypeEnum> autowireCacheInfo(Object modelId, String entity, String dim) {
        Map<String, DataTypeEnum> map = new HashMap<>();
        for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(dim, LongUtil.toLong(modelId))) {
            Object type = node.getProperty("datatype");
            map.put(dim + "_" + node.getNumber(), DataTypeEnum.getDataTypeEnumByIndex(type == null ? null : type.toString()));
        }
        return map;
    }
}
