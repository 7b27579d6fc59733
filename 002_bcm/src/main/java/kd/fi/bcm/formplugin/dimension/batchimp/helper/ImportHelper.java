/*
 * Static helpers shared by the import. They read the import mode from the options, walk dotted
 * property paths through row data that may hold maps or JSON text, and detect share storage type.
 * They also read base-data ids in several shapes, copy effective-setting entries to share members
 * and format exception messages.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 导入的公共处理：导入方式、行属性读取、成员编码、共享类型判断等
 */
public class ImportHelper {
    private ImportHelper() {
    }

    /** 导入参数 importtype 对应的导入方式 */
    public static ImportOperateType getImportType(ImportContext ctx) {
        // A missing importtype becomes the text "null", which fromValue rejects with
        // IllegalArgumentException.
        return ImportOperateType.fromValue(String.valueOf(ctx.getOption().get("importtype")));
    }

    /**
     * 读取行属性，"a.b" 形式按基础资料列（对象或 JSON 文本）逐级读取；不存在时为空串
     */
    @SuppressWarnings("unchecked")
    public static Object getImportBillProp(ImportBillData bill, String propPath) {
        Object value = bill.getData();
        // For example, for "parent.number" the value under "parent" is read. If it is text such as
        // {"number":"A01"} it is parsed as JSON, and "number" then gives "A01".
        for (String part : propPath.split("\\.")) {
            if (value instanceof String && ((String) value).trim().startsWith("{")) {
                value = JSON.parseObject((String) value);
            }
            // A step that is not a map, including text that is not JSON, ends with "", as does a
            // missing key. The method never returns null for these cases, so callers call toString
            // without a null check.
            if (!(value instanceof Map)) {
                return "";
            }
            value = ((Map<String, Object>) value).get(part);
            if (value == null) {
                return "";
            }
        }
        return value;
    }

    public static String getNumber(DynamicObject dy) {
        return dy.getString("number");
    }

    public static boolean isShareType(Map<String, Object> data) {
        // A missing storagetype becomes the text "null" through String.valueOf before the enum
        // check.
        return isShareType(String.valueOf(data.get("storagetype")));
    }

    public static boolean isShareType(String storageType) {
        return StorageTypeEnum.isShare(storageType);
    }

    /** 基础资料字段的 id：字段值为对象、数值或 "字段_id" 形式均可 */
    public static long getBaseDataIdCompatible(DynamicObject dy, String prop) {
        // Reads prop when the entity declares it; otherwise reads the prop_id column.
        Object value = dy.getDataEntityType().getProperties().containsKey(prop) ? dy.get(prop) : dy.get(prop + "_id");
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Null or empty gives 0. Any other text has to be a whole number, or Long.parseLong throws
        // NumberFormatException.
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    /** 将源成员的生效设置分录复制到共享成员 */
    public static void syncDimmEffectiveSetting(DynamicObjectCollection sourceEntries, DynamicObject shareMember) {
        DynamicObjectCollection targetEntries = shareMember.getDynamicObjectCollection("dm_entry");
        // Existing target entries are removed first, so the share member ends up with exactly as
        // many entries as the source.
        targetEntries.clear();
        for (DynamicObject source : sourceEntries) {
            DynamicObject target = targetEntries.addNew();
            for (IDataEntityProperty prop : source.getDataEntityType().getProperties()) {
                // id and seq are not copied, so each new entry keeps its own identity and
                // position.
                if (!Objects.equals(prop.getName(), "id") && !Objects.equals(prop.getName(), "seq")) {
                    target.set(prop.getName(), source.get(prop.getName()));
                }
            }
        }
    }

    /** 异常信息：根异常消息，withTrace 时附至多 lines 行堆栈 */
    public static String buildExceptionMsg(Throwable e, int lines, boolean withTrace) {
        // Without a trace, 0 stack lines are requested; with one, up to lines.
        return ThrowableHelper.generateFirstThreadCauseMessageInfo(e, withTrace ? lines : 0);
    }
}
