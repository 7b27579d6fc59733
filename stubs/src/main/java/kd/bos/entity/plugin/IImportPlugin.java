// Stand-in for the platform's data import plug-in: hooks the import calls around each row's data.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;

public interface IImportPlugin {
    default void init(Map<String, Object> importParams) {
    }

    /** The app the plug-in's logs go to; none named by default. */
    default String getBizAppId() {
        return null;
    }

    /** The entity the plug-in imports into; none named by default (the import's own entity). */
    default String getBizEntityNumber() {
        return null;
    }

    /** The entity type the rows are imported into; none named by default (the import's own entity). */
    default BillEntityType getImportMainEntityType(String billFormId) {
        return null;
    }

    /** As above, for the import template's data; by default the same as without it. */
    default BillEntityType getImportMainEntityType(String billFormId, DynamicObject templateData) {
        return getImportMainEntityType(billFormId);
    }

    /** Whether the row goes on to be imported. */
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
            List<ImportLogger.ImportLog> importlogs) {
        return true;
    }

    /** The ids the plug-in itself stored for the row; by default it stores nothing. */
    default List<Object> importData(Map<String, Object> data, Map<String, Object> option,
            List<ImportLogger.ImportLog> importlogs) {
        return new ArrayList<>();
    }

    default void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
    }
}
