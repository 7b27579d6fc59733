// Stand-in for the platform's AbstractFormDataModel: one DynamicObject with entry rows; changes go to the view's plug-ins.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.FormSpec;
import kd.bos.host.ModelEvents;
import kd.bos.host.Values;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {
    private final FormSpec spec;
    private MainEntityType type;
    private DynamicObject dataEntity;
    private ModelEvents events;
    private int initLevel;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();

    protected AbstractFormDataModel(FormSpec spec) {
        this.spec = spec;
        this.type = new MainEntityType(spec.getEntityId());
        for (Map.Entry<String, String> f : spec.getFields().entrySet()) {
            if (!isRefId(spec.getFields(), f.getKey())) {
                register(type, f.getKey(), f.getValue());
            }
        }
        for (Map.Entry<String, Map<String, String>> e : spec.getEntries().entrySet()) {
            type.registerProperty(e.getKey(), DynamicObjectCollection.class);
            DynamicObjectType rowType = type.getEntryType(e.getKey());
            for (Map.Entry<String, String> f : e.getValue().entrySet()) {
                if (!isRefId(e.getValue(), f.getKey())) {
                    register(rowType, f.getKey(), f.getValue());
                }
            }
        }
        this.dataEntity = newData();
    }

    /** A new data object: its id 0 (not stored yet), the fields at their (declared or type's) defaults (a multi base data field empty), the entries empty or with their default rows. */
    private DynamicObject newData() {
        DynamicObject data = new DynamicObject(type);
        data.set("id", 0L);
        for (Map.Entry<String, String> f : spec.getFields().entrySet()) {
            if (!isRefId(spec.getFields(), f.getKey())) {
                data.set(f.getKey(), f.getValue() != null && f.getValue().startsWith("mulbasedata:")
                        ? convert(f.getKey(), new Object[0])
                        : spec.getDefaults().containsKey(f.getKey()) ? spec.getDefaults().get(f.getKey()) : defaultValue(f.getValue()));
            }
        }
        for (String entry : spec.getEntries().keySet()) {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
            // an entry declared with a default row count starts with that many new rows
            Object count = spec.getDefaults().get(entry);
            for (int i = 0; count instanceof Number && i < ((Number) count).intValue(); i++) {
                rows.add(newRow(rows, entry));
            }
        }
        return data;
    }

    /** Whether the key is x_id of a base data field x: not a field of its own but x's reference id. */
    private static boolean isRefId(Map<String, String> fields, String key) {
        String base = key.endsWith("_id") ? fields.get(key.substring(0, key.length() - 3)) : null;
        return base != null && base.startsWith("basedata:");
    }

    /** The field's property on the type; a base data property knows its base entity. */
    private static void register(DynamicObjectType owner, String key, String fieldType) {
        if (fieldType != null && fieldType.startsWith("mulbasedata:")) {
            MulBasedataProp p = new MulBasedataProp();
            p.setName(key);
            p.setBaseEntityId(fieldType.substring("mulbasedata:".length()));
            owner.addProperty(p);
            return;
        }
        if ("combo".equals(fieldType) || "itemclasstype".equals(fieldType)) {
            // an item-class type field is a combo naming the entity of its item-class field
            ComboProp p = "combo".equals(fieldType) ? new ComboProp() : new kd.bos.entity.property.ItemClassTypeProp();
            p.setName(key);
            p.setPropertyType(String.class);
            owner.addProperty(p);
            return;
        }
        IDataEntityProperty p = owner.registerProperty(key, valueClass(fieldType));
        if (p instanceof BasedataProp && fieldType.startsWith("basedata:")) {
            ((BasedataProp) p).setBaseEntityId(fieldType.substring("basedata:".length()));
        }
    }

    private static Class<?> valueClass(String fieldType) {
        if (fieldType == null) {
            return Object.class;
        }
        if (fieldType.startsWith("basedata:")) {
            return DynamicObject.class;
        }
        switch (fieldType) {
            case "decimal":
                return BigDecimal.class;
            case "integer":
                return Integer.class;
            case "long":
                return Long.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return Date.class;
            case "text":
            case "combo":
                return String.class;
            default:
                return Object.class;
        }
    }

    private static Object defaultValue(String fieldType) {
        if (fieldType == null) {
            return null;
        }
        switch (fieldType) {
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "combo":
            case "multilang":
                return "";
            default:
                return null;
        }
    }

    public void setEvents(ModelEvents events) {
        this.events = events;
    }

    public FormSpec getSpec() {
        return spec;
    }

    private boolean firing() {
        return events != null && initLevel == 0;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    public void setDataEntityType(MainEntityType type) {
        this.type = type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry argument is ignored in this stub, which returns the same object either way
     * because it always holds every entry row; on the platform, true asks for the entry rows to be
     * included in the object returned.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The entry that holds the field: from the form's spec, else the entry whose rows carry it. */
    protected String entryOf(String key) {
        String entry = spec.entryOf(key);
        if (entry == null && key.endsWith("_id")) {
            entry = spec.entryOf(key.substring(0, key.length() - 3));
        }
        if (entry != null || dataEntity.getValues().containsKey(key) || spec.getFields().containsKey(key)) {
            return entry;
        }
        for (Map.Entry<String, Object> v : dataEntity.getValues().entrySet()) {
            if (v.getValue() instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) v.getValue()).getDynamicObjectType().getProperty(key) != null) {
                return v.getKey();
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        if (entry != null) {
            return type.getEntryType(entry).getProperty(key);
        }
        return type.getProperty(key);
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row >= 0 ? row : getEntryCurrentRowIndex(entry);
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        Object value = target == null ? null : target.get(key);
        if (value == null && target != null && !target.getValues().containsKey(key)) {
            // a check box a plug-in added to the entity type (a BooleanProp) reads its default, false
            value = target.getDataEntityType().getProperty(key) instanceof BooleanProp ? Boolean.FALSE : null;
        }
        // A multi-language text field gives its text as an OrmLocaleValue (the data entity holds the plain string).
        return value != null && "multilang".equals(spec.typeOf(key)) ? new OrmLocaleValue(value.toString()) : value;
    }

    /**
     * The parentRow argument is ignored in this stub, so the row is found only among the rows of
     * the top-level entry found by entryOf; on the platform, parentRow picks the parent entry row
     * whose sub-entry holds the row.
     */
    @Override
    public Object getValue(String key, int row, int parentRow) {
        return getValue(key, row);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            return;
        }
        Object newValue = convert(key, value);
        String fieldType = spec.typeOf(key);
        if (fieldType != null && fieldType.startsWith("itemclass:") && value != null && !(value instanceof DynamicObject)) {
            // An item-class reference: the row's type field names the entity of the referenced object.
            newValue = BusinessDataServiceHelper.loadSingle(value, target.getString(fieldType.substring("itemclass:".length())));
        }
        Object oldValue = target.get(key);
        if (Objects.equals(Values.plain(oldValue), Values.plain(newValue)) && target.getValues().containsKey(key)) {
            return;
        }
        String entry = entryOf(key);
        int rowIndex = entry == null ? 0 : getEntryEntity(entry).indexOf(target);
        IDataEntityProperty prop = getProperty(key);
        PropertyChangedArgs args = prop == null ? null
                : new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(rowIndex, 0, target, oldValue, newValue)});
        if (firing() && args != null) {
            events.beforePropertyChanged(args);
        }
        target.set(key, newValue);
        if (prop == null) {
            prop = getProperty(key);
            args = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(rowIndex, 0, target, oldValue, newValue)});
        }
        dataChanged = true;
        if (firing()) {
            events.propertyChanged(args);
        }
    }

    /**
     * The parentRow argument is ignored in this stub, as in the three-argument getValue, so a
     * sub-entry row under a given parent row cannot be addressed; on the platform, parentRow
     * selects that parent entry row.
     */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        setValue(key, value, row);
    }

    /**
     * A base data field given a primary key holds the stored object; a multi base data field given primary keys holds
     * rows with the stored object under fbasedataid (none for null); a decimal field holds a BigDecimal; a check box a Boolean;
     * a text or combo field a String (a text field blank for null). A field the form's spec doesn't name takes the type of the base data property a
     * plug-in added to the entity type.
     */
    private Object convert(String key, Object value) {
        String fieldType = spec.typeOf(key);
        IDataEntityProperty added = fieldType == null && type != null ? type.getProperty(key) : null;
        if (added instanceof BasedataProp && ((BasedataProp) added).getBaseEntityId() != null) {
            fieldType = "basedata:" + ((BasedataProp) added).getBaseEntityId();
        } else if (added instanceof MulBasedataProp && ((MulBasedataProp) added).getBaseEntityId() != null) {
            fieldType = "mulbasedata:" + ((MulBasedataProp) added).getBaseEntityId();
        }
        if (value == null && fieldType != null && fieldType.startsWith("mulbasedata:")) {
            value = new Object[0];
        }
        if (value == null && "text".equals(fieldType)) {
            // a text field holds no null: cleared, it holds its default, blank
            return "";
        }
        if (value == null || fieldType == null) {
            return value;
        }
        if (fieldType.startsWith("basedata:") && !(value instanceof DynamicObject)) {
            if (value instanceof String && ((String) value).isEmpty()) {
                return null;
            }
            return BusinessDataServiceHelper.loadSingle(value, fieldType.substring("basedata:".length()));
        }
        if (fieldType.startsWith("mulbasedata:") && !(value instanceof DynamicObjectCollection)) {
            String baseEntity = fieldType.substring("mulbasedata:".length());
            Object[] pks = value instanceof Object[] ? (Object[]) value
                    : value instanceof java.util.Collection ? ((java.util.Collection<?>) value).toArray() : new Object[] {value};
            DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(key), null);
            for (Object pk : pks) {
                DynamicObject ref = pk instanceof DynamicObject ? (DynamicObject) pk : BusinessDataServiceHelper.loadSingle(pk, baseEntity);
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", ref);
                row.set("fbasedataid_id", ref == null ? pk : ref.getPkValue());
            }
            return rows;
        }
        if ("decimal".equals(fieldType)) {
            return Values.toDecimal(value);
        }
        if ("boolean".equals(fieldType)) {
            return Values.toBool(value);
        }
        if ("text".equals(fieldType) || "combo".equals(fieldType)) {
            return value.toString();
        }
        return value;
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public void createNewData() {
        BizDataEventArgs args = new BizDataEventArgs(this);
        if (events != null) {
            events.createNewData(args);
        }
        createNewData(args.getDataEntity());
    }

    @Override
    public void createNewData(Object data) {
        if (data instanceof DynamicObject) {
            dataEntity = (DynamicObject) data;
        } else {
            dataEntity = newData();
        }
        currentRows.clear();
        dataChanged = false;
        dataEntity.clearDirty();
        // data set up by the code itself (context variable MODEL_INIT_BY_WEBAPI) reaches no plug-in
        if (events != null && !Boolean.TRUE.equals(contextVariables.get("MODEL_INIT_BY_WEBAPI"))) {
            // the new data is still being initialised: values set here fire no property change
            initLevel++;
            try {
                events.afterCreateNewData();
            } finally {
                initLevel--;
            }
        }
    }

    /** Puts a stored object into the model (a bill or base data form opened on a primary key). */
    public void loadData(DynamicObject data) {
        dataEntity = data;
        currentRows.clear();
        dataChanged = false;
        if (data != null) {
            data.clearDirty();
        }
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
        if (!changed && dataEntity != null) {
            dataEntity.clearDirty();
        }
    }

    /** The data lives in process; there is no separate cache to write. */
    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    @Override
    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }

    @Override
    public DynamicObject loadReferenceData(DynamicObjectType refType, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, refType.getName());
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        if (row == null || row >= size) {
            return size > 0 ? 0 : -1;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private EntryProp entryProp(String entryKey) {
        IDataEntityProperty p = type.getProperty(entryKey);
        if (!(p instanceof EntryProp)) {
            p = type.registerProperty(entryKey, DynamicObjectCollection.class);
        }
        return (EntryProp) p;
    }

    private DynamicObject newRow(DynamicObjectCollection rows, String entryKey) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        Map<String, String> fieldTypes = spec.getEntries().get(entryKey);
        if (fieldTypes != null) {
            for (Map.Entry<String, String> f : fieldTypes.entrySet()) {
                row.set(f.getKey(), defaultValue(f.getValue()));
            }
        }
        return row;
    }

    private int[] insertRows(String entryKey, int index, List<DynamicObject> given, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = index < 0 || index > rows.size() ? rows.size() : index;
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = given != null && given.get(i) != null ? given.get(i) : newRow(rows, entryKey);
            rows.add(at + i, row);
            indexes[i] = at + i;
            added[i] = new RowDataEntity(at + i, row);
        }
        if (count > 0) {
            currentRows.put(entryKey, at + count - 1);
            dataChanged = true;
            if (firing()) {
                events.afterAddRow(new AfterAddRowEventArgs(entryProp(entryKey), added));
            }
        }
        return indexes;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertRows(entryKey, -1, null, 1)[0];
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        return insertRows(entryKey, -1, Arrays.asList(row), 1)[0];
    }

    @Override
    public int createNewEntryRow(String entryKey, int index, DynamicObject row) {
        return insertRows(entryKey, index, Arrays.asList(row), 1)[0];
    }

    @Override
    public int insertEntryRow(String entryKey, int index) {
        return insertRows(entryKey, index, null, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return insertRows(entryKey, -1, null, count);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> given = new ArrayList<>();
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = newRow(rows, entryKey);
            for (Map.Entry<String, Object> v : setter.getRow(i).entrySet()) {
                row.set(v.getKey(), convert(v.getKey(), v.getValue()));
            }
            given.add(row);
        }
        return insertRows(entryKey, -1, given, given.size());
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int index, int count) {
        return insertRows(entryKey, index + 1, null, count);
    }

    @Override
    public int[] copyEntryRow(String entryKey, int[] rowIndexes, boolean copyToEnd) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> copies = new ArrayList<>();
        for (int r : rowIndexes) {
            DynamicObject copy = newRow(rows, entryKey);
            for (Map.Entry<String, Object> v : rows.get(r).getValues().entrySet()) {
                if (v.getValue() instanceof DynamicObjectCollection) {
                    // a sub-entry's rows are copied, not shared with the row copied from
                    DynamicObjectCollection subRows = new DynamicObjectCollection(((DynamicObjectCollection) v.getValue()).getDynamicObjectType(), copy);
                    for (DynamicObject sub : (DynamicObjectCollection) v.getValue()) {
                        subRows.add((DynamicObject) new CloneUtils(false, true).clone(sub));
                    }
                    copy.set(v.getKey(), subRows);
                } else if (!"id".equals(v.getKey())) {
                    copy.set(v.getKey(), v.getValue());
                }
            }
            copies.add(copy);
        }
        int at = copyToEnd || rowIndexes.length == 0 ? -1 : rowIndexes[rowIndexes.length - 1] + 1;
        return insertRows(entryKey, at, copies, copies.size());
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        EntryProp prop = entryProp(entryKey);
        if (firing()) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, rowIndexes);
            events.beforeDeleteRow(before);
            if (before.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        dataChanged = true;
        if (firing()) {
            events.afterDeleteRow(new AfterDeleteRowEventArgs(prop, rowIndexes));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (!rows.isEmpty()) {
            // clearing an entry by code raises none of the events of a user's row delete
            rows.clear();
            dataChanged = true;
        }
        currentRows.remove(entryKey);
    }

    /** Drops the entry rows that hold no value. */
    @Override
    public void clearNoDataRow() {
        for (String entry : spec.getEntries().keySet()) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            for (int i = rows.size() - 1; i >= 0; i--) {
                boolean empty = true;
                for (Map.Entry<String, Object> v : rows.get(i).getValues().entrySet()) {
                    Object plain = Values.plain(v.getValue());
                    if (!"id".equals(v.getKey()) && plain != null && !"".equals(plain)
                            && !(plain instanceof BigDecimal && ((BigDecimal) plain).signum() == 0)
                            && !Boolean.FALSE.equals(plain)) {
                        empty = false;
                    }
                }
                if (empty) {
                    rows.remove(i);
                }
            }
        }
    }
}
