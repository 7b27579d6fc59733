/*
 * Contract for export components: from a set of filter primary keys, return the record keys to
 * export grouped by entity, and name the related main entities.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 导出组件：收集需导出的实体记录主键
 */
public interface IModelOutputComponent {
    Map<EntityName, Set<Object>> parseExportEntityRecords(Set<Object> filterPks);

    List<String> listRelativeMainEntityNames();
}
