/*
 * Reads entity metadata from the platform cache to answer three questions during model transfer:
 * whether an entity or one of its entries exists, which columns to select on export, and which
 * fields reference basedata. Export column lists always start with the primary key and turn single
 * basedata fields into their x_id column. The select-string builders join those lists with commas,
 * prefixing entry columns with the entry name.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 实体元数据解析：实体是否存在、导出字段、基础资料引用字段
 */
public class EntityPropertyParseHelper {
    private EntityPropertyParseHelper() {
    }

    /**
     * Any RuntimeException from the metadata lookup counts as not existing, so callers get false
     * instead of an exception.
     */
    public static boolean isExist(String entityNumber) {
        try {
            return EntityMetadataCache.getDataEntityType(entityNumber) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isExist(EntityName entityName) {
        if (!isExist(entityName.getMainEntityName())) {
            return false;
        }
        // A non-entry name needs only its main entity; an entry name also needs its entry key
        // among the main type's entities.
        return !entityName.isBillEntry()
                || EntityMetadataCache.getDataEntityType(entityName.getMainEntityName()).getAllEntities().containsKey(entityName.getEntryName());
    }

    /** 导出字段：主键、物理字段、基础资料（其引用 id 字段 x_id）及多选基础资料，不含分录集合 */
    public static List<String> listExportProps(DynamicObjectType entityType) {
        List<String> props = new ArrayList<>(16);
        // 主键列总在（从文件提取 pk 时按列名查找）
        String pkName = entityType.getPrimaryKey().getName();
        props.add(pkName);
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (pkName.equals(prop.getName())) {
                continue;
            }
            // Skips fields without a database column and entry collections, but lets multi-select
            // basedata through under its plain name.
            if (prop.isDbIgnore() || (prop instanceof EntryProp && !(prop instanceof MulBasedataProp))) {
                continue;
            }
            // Example: basedata field model is listed as model_id, while text field number stays
            // number.
            String name = prop instanceof BasedataProp && !(prop instanceof MulBasedataProp) ? prop.getName() + "_id" : prop.getName();
            // Keeps only the first occurrence, so a field whose own name equals a derived x_id
            // column is not listed twice.
            if (!props.contains(name)) {
                props.add(name);
            }
        }
        return props;
    }

    public static List<String> listExportProps(String mainEntityName) {
        return listExportProps(EntityMetadataCache.getDataEntityType(mainEntityName));
    }

    public static String buildExportedPropsForSelect(String mainEntityName) {
        return String.join(",", listExportProps(mainEntityName));
    }

    public static String buildEntryExportedPropsForSelect(String mainEntityName, String entryName) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntityName);
        DynamicObjectType entryType = mainType.getAllEntities().get(entryName);
        // Example: entry entryentity with columns id and model_id gives
        // "entryentity.id,entryentity.model_id".
        return listExportProps(entryType).stream().map(p -> entryName + "." + p).collect(Collectors.joining(","));
    }

    /** 基础资料引用字段（不含多选基础资料），按其引用 id 字段名 x_id */
    public static Map<String, IDataEntityProperty> getReferComplexPropMap(DynamicObjectType entityType) {
        Map<String, IDataEntityProperty> result = new LinkedHashMap<>(16);
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof BasedataProp) {
                // Keys use the same x_id form as the export columns, and the LinkedHashMap keeps
                // declaration order.
                result.put(prop.getName() + "_id", prop);
            }
        }
        return result;
    }
}
