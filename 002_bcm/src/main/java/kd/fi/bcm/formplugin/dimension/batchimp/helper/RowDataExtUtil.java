/*
 * Stores derived values on an import row by putting them into the row's data map under keys that
 * start with "$ext_". These values are the member id, the existing member, the parent, the
 * organization view and custom property values. Getters return 0, an empty Optional or an empty
 * map when nothing is stored. getCslScheme can load and record the view on demand.
 * clearAllExtProps removes every key with the prefix from the given rows.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * 导入行的扩展属性（不来自文件）：成员 id、已有成员、上级、组织视图、自定义属性值，存于行数据的保留键中
 */
public class RowDataExtUtil {
    /**
     * All keys share this prefix so clearAllExtProps can find them. Any file column whose key
     * starts with it would be removed too.
     */
    private static final String PREFIX = "$ext_";
    private static final String ID = PREFIX + "id";
    private static final String EXISTING = PREFIX + "existing";
    private static final String PARENT = PREFIX + "parent";
    private static final String CSL_SCHEME = PREFIX + "cslscheme";
    private static final String DEFINED_PROPS = PREFIX + "definedprops";

    private RowDataExtUtil() {
    }

    public static void addId(ImportBillData bill, long id) {
        bill.getData().put(ID, id);
    }

    public static long getId(ImportBillData bill) {
        Object id = bill.getData().get(ID);
        // The cast expects a Long, which is what addId stores.
        return id == null ? 0L : (Long) id;
    }

    public static void addExistingRecord(ImportBillData bill, DynamicObject record) {
        bill.getData().put(EXISTING, record);
    }

    public static Optional<DynamicObject> getExistingRecord(ImportBillData bill) {
        return Optional.ofNullable((DynamicObject) bill.getData().get(EXISTING));
    }

    public static void addParent(ImportBillData bill, DynamicObject parent) {
        bill.getData().put(PARENT, parent);
    }

    public static Optional<DynamicObject> getParent(ImportBillData bill) {
        return Optional.ofNullable((DynamicObject) bill.getData().get(PARENT));
    }

    public static void addCslScheme(ImportBillData bill, DynamicObject cslScheme) {
        bill.getData().put(CSL_SCHEME, cslScheme);
    }

    /** 行的组织视图：未记入时按 cslscheme 列的编码在导入体系中查找并记入 */
    public static Optional<DynamicObject> getCslScheme(ImportBillData bill) {
        DynamicObject cslScheme = (DynamicObject) bill.getData().get(CSL_SCHEME);
        // The lookup runs only when nothing is stored yet and the row has a cslscheme column. A
        // found scheme is stored, so later calls skip the query. When none is found, the query
        // runs again on the next call.
        if (cslScheme == null && bill.getData().containsKey("cslscheme")) {
            // The number is read from the cslscheme column, as an object or as JSON text; a
            // missing value gives "".
            String number = ImportHelper.getImportBillProp(bill, "cslscheme.number").toString().trim();
            cslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id,number",
                    new QFilter("model", "=", ImportContextHolder.getModelId()).and("number", "=", number).toArray());
            if (cslScheme != null) {
                addCslScheme(bill, cslScheme);
            }
        }
        return Optional.ofNullable(cslScheme);
    }

    /** 自定义属性：属性编码 -> （属性序号，属性值 id） */
    @SuppressWarnings("unchecked")
    public static void addDefinedProp(ImportBillData bill, String propNumber, int seq, long valueId) {
        // The map is created on first use. LinkedHashMap keeps properties in insertion order, and
        // a repeated property number replaces its pair but keeps its position.
        Map<String, Pair<Integer, Long>> props = (Map<String, Pair<Integer, Long>>) bill.getData()
                .computeIfAbsent(DEFINED_PROPS, k -> new LinkedHashMap<String, Pair<Integer, Long>>());
        props.put(propNumber, Pair.onePair(seq, valueId));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Pair<Integer, Long>> getDefinedProps(ImportBillData bill) {
        Object props = bill.getData().get(DEFINED_PROPS);
        // When nothing is stored, a new empty map is returned without being put on the row, so
        // changes to it are not kept.
        return props == null ? new LinkedHashMap<>() : (Map<String, Pair<Integer, Long>>) props;
    }

    public static void clearAllExtProps(Collection<ImportBillData> bills) {
        for (ImportBillData bill : bills) {
            // Removes keys straight through the data map's key set, which changes the rows in
            // place.
            bill.getData().keySet().removeIf(k -> k.startsWith(PREFIX));
        }
    }
}
