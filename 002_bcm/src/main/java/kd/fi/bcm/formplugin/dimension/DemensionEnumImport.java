/*
 * Imports enum values one row at a time: beforeImportData checks the row and finds its enum item
 * within the model given by option modelid, and importData then inserts or updates the value under
 * that item and saves it. The two calls share the enumItem field, so importData relies on
 * beforeImportData having just accepted the same row on this instance.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 枚举值引入（枚举列表“引入”，bcm_enum_import）：每行的枚举项（enumitem，体系内的枚举项编码）下按编码（number）
 * 新增或更新枚举值的名称（name）与值（enumvalue）；体系取引入参数 modelid。引入后枚举列表刷新枚举值列表
 */
public class DemensionEnumImport implements IImportPlugin {

    /**
     * Enum item (id and dimension) found for the current row; set by beforeImportData and read by
     * importData.
     */
    private DynamicObject enumItem;

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // A row missing its value number or name is rejected with a log entry before any lookup.
        if (StringUtils.isEmpty(text(data.get("number"))) || StringUtils.isEmpty(text(data.get("name")))) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("枚举值编码和名称不能为空。", "DemensionEnumImport_0", "fi-bcm-formplugin")));
            return false;
        }
        // The enumitem cell is matched by number only inside the model from the import options, so
        // equal numbers in other models do not match.
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(option.get("modelid"))).and("number", "=", text(data.get("enumitem")));
        enumItem = QueryServiceHelper.queryOne("bcm_enumitem", "id,dimension", filter.toArray());
        // An unknown enum item also rejects the row and leaves enumItem null.
        if (enumItem == null) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("枚举项在体系中不存在。", "DemensionEnumImport_1", "fi-bcm-formplugin")));
            return false;
        }
        return true;
    }

    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // An existing value is matched by enum item id plus number, so the same number under
        // another item is a separate value.
        QFilter same = new QFilter("enumitemid", "=", enumItem.getLong("id")).and("number", "=", text(data.get("number")));
        DynamicObject value = BusinessDataServiceHelper.loadSingle("bcm_enumvalue", "id,number,name,enumvalue", same.toArray());
        if (value == null) {
            // For a new value the model, dimension, item and number are set once; an update keeps
            // them as stored.
            value = BusinessDataServiceHelper.newDynamicObject("bcm_enumvalue");
            value.set("model", LongUtil.toLong(option.get("modelid")));
            value.set("dimension", enumItem.getLong("dimension"));
            value.set("enumitemid", enumItem.getLong("id"));
            value.set("number", text(data.get("number")));
        }
        // Name and value are written on both paths; an empty enumvalue cell yields null and
        // overwrites the stored value.
        value.set("name", text(data.get("name")));
        value.set("enumvalue", text(data.get("enumvalue")));
        // Each row is saved on its own, and its primary key is returned as the single id.
        SaveServiceHelper.save(new DynamicObject[]{value});
        List<Object> ids = new ArrayList<>(1);
        ids.add(value.getPkValue());
        return ids;
    }

    /** 单元格文本；基础资料列为其编码 */
    private static String text(Object cell) {
        // A basedata column arrives as a map, e.g. {number=E01, ...}, and yields its number, E01.
        if (cell instanceof Map) {
            cell = ((Map<?, ?>) cell).get("number");
        }
        return cell == null ? null : cell.toString();
    }
}
