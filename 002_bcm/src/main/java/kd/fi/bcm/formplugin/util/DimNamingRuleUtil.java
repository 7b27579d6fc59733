package kd.fi.bcm.formplugin.util;

/**
 *   带树结构的maindata字段类型 "跟据维度实体号 ”修改为 维度名称+***Tree***
 *   d tree(e tree/nonmdim tree/c tree)
 *
 *   不带树结构的 “根据维度实体号” 修改为 维度名称Id+***
 */
public class DimNamingRuleUtil {

    /**
     * Drops the last four characters, e.g. "abcdWXYZ" becomes "abcd". The passed buffer itself is
     * modified and must hold at least four characters.
     */
    public static String getModelTypeIdByEntityId(StringBuffer entityId){
        return entityId.replace(entityId.length() - 4, entityId.length(), "").toString();
    }

    public static String getTreeModelTypeIdByEntityId(StringBuffer entityId){
        return entityId.replace(entityId.length() - 4, entityId.length(), "tree").toString();
    }
}
