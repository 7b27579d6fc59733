// Stand-in for the platform's form metadata, in its plainest form: a form id's plug-ins, controls, fields, entries and operations.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormSpec {
    private final String formId;
    private String caption;
    /** The entity the form's data belongs to (the form id when not given). */
    private String entityId;
    /** form, bill, base, list, report */
    private String kind = "form";
    private final List<String> plugins = new ArrayList<>();
    /** control key -> control class name */
    private final Map<String, String> controls = new LinkedHashMap<>();
    /** header field key -> type: text, multilang, decimal, integer, long, boolean, date, combo, itemclasstype (an item-class field's type), basedata:ENTITY, mulbasedata:ENTITY */
    private final Map<String, String> fields = new LinkedHashMap<>();
    /** entry key -> (field key -> type) */
    private final Map<String, Map<String, String>> entries = new LinkedHashMap<>();
    /** operation key -> operation type (save, delete, close, refresh, new, newentry, deleteentry, donothing, ...) */
    private final Map<String, String> operations = new LinkedHashMap<>();

    /** operation key -> operation service plug-in class names */
    private final Map<String, List<String>> operationPlugins = new LinkedHashMap<>();

    /** header field key -> its value on a new form (a combo's default item); entry key -> its default row count */
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    /** a list's columns: field key (a property path) -> type (text, basedata, decimal, ...) */
    private final Map<String, String> listColumns = new LinkedHashMap<>();

    /** a Tab control's key -> its pages' keys, in order (the Tab starts on the first) */
    private final Map<String, List<String>> tabs = new LinkedHashMap<>();

    /** a BillList control's key (other than a list form's own list) -> the entity it lists */
    private final Map<String, String> lists = new LinkedHashMap<>();

    /** the application the form opens under when its opener names none */
    private String appId;

    /** a report form's data query plug-in class name */
    private String reportDataPlugin;

    /** the header fields a save requires filled (the entity's must-input fields) */
    private final List<String> required = new ArrayList<>();

    public FormSpec(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public String getCaption() {
        return caption != null ? caption : formId;
    }

    public FormSpec setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public String getEntityId() {
        return entityId != null ? entityId : formId;
    }

    public FormSpec setEntityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    public String getKind() {
        return kind;
    }

    public FormSpec setKind(String kind) {
        this.kind = kind;
        return this;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public FormSpec addPlugin(String className) {
        plugins.add(className);
        return this;
    }

    public Map<String, String> getControls() {
        return controls;
    }

    public FormSpec addControl(String key, String className) {
        controls.put(key, className);
        return this;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public FormSpec addField(String key, String type) {
        fields.put(key, type);
        return this;
    }

    public Map<String, Map<String, String>> getEntries() {
        return entries;
    }

    public FormSpec addEntryField(String entryKey, String key, String type) {
        entries.computeIfAbsent(entryKey, k -> new LinkedHashMap<>()).put(key, type);
        return this;
    }

    public Map<String, String> getOperations() {
        return operations;
    }

    public FormSpec addOperation(String key, String type) {
        operations.put(key, type);
        return this;
    }

    public Map<String, Object> getDefaults() {
        return defaults;
    }

    public FormSpec addDefault(String key, Object value) {
        defaults.put(key, value);
        return this;
    }

    public Map<String, String> getListColumns() {
        return listColumns;
    }

    public FormSpec addListColumn(String key, String type) {
        listColumns.put(key, type);
        return this;
    }

    public Map<String, List<String>> getTabs() {
        return tabs;
    }

    public FormSpec addTabPage(String tabKey, String pageKey) {
        tabs.computeIfAbsent(tabKey, k -> new ArrayList<>()).add(pageKey);
        return this;
    }

    public Map<String, String> getLists() {
        return lists;
    }

    public FormSpec addList(String controlKey, String entity) {
        lists.put(controlKey, entity);
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public FormSpec setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getReportDataPlugin() {
        return reportDataPlugin;
    }

    public FormSpec setReportDataPlugin(String className) {
        this.reportDataPlugin = className;
        return this;
    }

    public List<String> getOperationPlugins(String operationKey) {
        return operationPlugins.getOrDefault(operationKey, new ArrayList<>());
    }

    public FormSpec addOperationPlugin(String operationKey, String className) {
        operationPlugins.computeIfAbsent(operationKey, k -> new ArrayList<>()).add(className);
        return this;
    }

    public List<String> getRequired() {
        return required;
    }

    public FormSpec addRequired(String fieldKey) {
        required.add(fieldKey);
        return this;
    }

    /** The entry that holds the field, or null for a header field. */
    public String entryOf(String fieldKey) {
        for (Map.Entry<String, Map<String, String>> e : entries.entrySet()) {
            if (e.getValue().containsKey(fieldKey)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The declared type of a header or entry field, or null. */
    public String typeOf(String fieldKey) {
        if (fields.containsKey(fieldKey)) {
            return fields.get(fieldKey);
        }
        String entry = entryOf(fieldKey);
        return entry == null ? null : entries.get(entry).get(fieldKey);
    }
}
