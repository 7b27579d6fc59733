/*
 * Holds one field row of an inner-trade paper template as key/value pairs of the inherited entry
 * object. loadDynaObject copies the row's id and each listed column, storing a reference column as
 * the referenced id. It also keeps the number of the referenced extension field under
 * extmodelfieldnumber, a key that isIncludeField admits though it is not a column. The getters
 * read these keys back, and executeseq and ismerge get defaults when they are absent.
 */
package kd.fi.bcm.business.papertemplate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.DynaEntryObject;

/**
 * A field of an inner-trade paper template (papertemplatefield): the extends model field it shows, its
 * position, and the formula that fills it with its execution order.
 */
public class PaperTemplateFieldEntry extends DynaEntryObject {

    private static final long serialVersionUID = 1L;
    /**
     * The columns loadDynaObject copies; a column the row lacks is skipped and keeps any value
     * already held.
     */
    private static final String[] FIELDS = {"seq", "extmodelid", "extmodelfield", "executeseq", "formula", "formula_name",
        "formulades", "ismerge"};

    public PaperTemplateFieldEntry(CommonPaperTemplateModel template) {
        // The entity number is the owning template's plus ".papertemplatefield", so the template's
        // own number must be set before the entry is built.
        setDataEntityNumber(template.getDataEntityNumber() + ".papertemplatefield");
    }

    public Long getExtModelId() {
        return getLong("extmodelid");
    }

    public void setExtModelId(Long extModelId) {
        put("extmodelid", extModelId);
    }

    public Long getExtModelField() {
        return getLong("extmodelfield");
    }

    public void setExtModelField(Long extModelField) {
        put("extmodelfield", extModelField);
    }

    /** Not stored: the number of the extension field, used to match cells. */
    public String getExtModelFieldNumber() {
        return (String) get("extmodelfieldnumber");
    }

    public void setExtModelFieldNumber(String number) {
        put("extmodelfieldnumber", number);
    }

    public int getExecuteSeq() {
        // The stored value may be a number or text, so it goes through toString before parsing;
        // null gives 0, and non-numeric text throws NumberFormatException.
        Object v = get("executeseq");
        return v == null ? 0 : Integer.parseInt(v.toString());
    }

    public void setExecuteSeq(int executeSeq) {
        put("executeseq", executeSeq);
    }

    public String getFormula() {
        return (String) get("formula");
    }

    public void setFormula(String formula) {
        put("formula", formula);
    }

    public String getFormulaName() {
        return (String) get("formula_name");
    }

    public void setFormulaName(String formulaName) {
        put("formula_name", formulaName);
    }

    public String getFormulaDes() {
        return (String) get("formulades");
    }

    public void setFormulaDes(String formulaDes) {
        put("formulades", formulaDes);
    }

    public boolean isMerge() {
        // Only Boolean.TRUE counts: null or any other value, such as the text "true", gives false.
        return Boolean.TRUE.equals(get("ismerge"));
    }

    public void setIsMerge(boolean isMerge) {
        put("ismerge", isMerge);
    }

    public void setEntryId(long entryId) {
        put("entryid", entryId);
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // Adds the extra key to the fields the parent includes, so the non-column extension field
        // number is kept alongside them.
        return super.isIncludeField(key) || "extmodelfieldnumber".equals(key);
    }

    public void loadDynaObject(DynamicObject row) {
        // The id is read without a check, so every row passed in must carry an id property.
        put("id", row.getLong("id"));
        for (String field : FIELDS) {
            if (row.containsProperty(field)) {
                Object v = row.get(field);
                // A reference is kept as its id: an extmodelid object with id 42 is stored as 42L.
                put(field, v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : v);
            }
        }
        // The raw row value is read again because the loop above has already replaced the
        // reference with its id.
        Object field = row.containsProperty("extmodelfield") ? row.get("extmodelfield") : null;
        // The number is set only when the referenced object carries a non-null extfield; otherwise
        // any earlier number stays.
        if (field instanceof DynamicObject && ((DynamicObject) field).containsProperty("extfield")) {
            DynamicObject ext = ((DynamicObject) field).getDynamicObject("extfield");
            if (ext != null) {
                put("extmodelfieldnumber", ext.getString("number"));
            }
        }
    }
}
