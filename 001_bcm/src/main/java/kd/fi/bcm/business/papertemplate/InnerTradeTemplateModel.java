/*
 * Extends the paper template with seller, purchaser, matching formula and effective scope as
 * header values, and with a list of field rows. Loading runs the parent's header copy over the
 * wider field list that getPaperFields gives here, then rebuilds the row list from the
 * papertemplatefield collection. Generating works the other way: the parent builds the object with
 * its header values, then each row adds its own object to that object's collection.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * An inner-trade paper template: beside a paper template's fields, the seller and purchaser extends models,
 * the matching formula and the formula of each field (papertemplatefield).
 */
public class InnerTradeTemplateModel extends CommonPaperTemplateModel {

    private static final long serialVersionUID = 1L;
    /**
     * Kept non-null: the setter swaps null for an empty list, so genDynamicObject can iterate it
     * without a check.
     */
    private List<PaperTemplateFieldEntry> paperTemplateField = new ArrayList<>();

    public Long getSeller() {
        return getLong("seller");
    }

    public void setSeller(Long seller) {
        put("seller", seller);
    }

    public Long getPurchaser() {
        return getLong("purchaser");
    }

    public void setPurchaser(Long purchaser) {
        put("purchaser", purchaser);
    }

    public String getMfFormula() {
        return (String) get("mfformula");
    }

    public void setMfFormula(String mfFormula) {
        put("mfformula", mfFormula);
    }

    /** The organisations the template applies to, as text. */
    public void setEffectivescope(String effectivescope) {
        put("effectivescope", effectivescope);
    }

    public List<PaperTemplateFieldEntry> getPaperTemplateField() {
        return paperTemplateField;
    }

    public void setPaperTemplateField(List<PaperTemplateFieldEntry> paperTemplateField) {
        this.paperTemplateField = paperTemplateField == null ? new ArrayList<>() : paperTemplateField;
    }

    /**
     * The parent's load and generate loops call this method, so a field listed here is read and
     * written with no further code; areapoint and scenario are repeated because this list replaces
     * the parent's rather than adding to it.
     */
    @Override
    protected String[] getPaperFields() {
        return new String[]{"areapoint", "scenario", "seller", "purchaser", "mfformula", "effectivescope"};
    }

    @Override
    public void loadDynaObj2Model(DynamicObject dyna) {
        super.loadDynaObj2Model(dyna);
        // Reset before reading so that loading twice does not double the rows; a source without
        // the collection leaves the list empty.
        paperTemplateField = new ArrayList<>();
        if (dyna.containsProperty("papertemplatefield")) {
            for (DynamicObject row : dyna.getDynamicObjectCollection("papertemplatefield")) {
                // The entry takes its entity number from this template, giving
                // "bcm_papertemplate.papertemplatefield" with the number the parent constructor
                // sets.
                PaperTemplateFieldEntry entry = new PaperTemplateFieldEntry(this);
                entry.loadDynaObject(row);
                paperTemplateField.add(entry);
            }
        }
    }

    @Override
    public DynamicObject genDynamicObject() {
        DynamicObject dy = super.genDynamicObject();
        DynamicObjectCollection rows = dy.getDynamicObjectCollection("papertemplatefield");
        // Rows are appended to the collection of the newly built object, so each call gives a
        // separate object holding one copy of every row.
        paperTemplateField.forEach(e -> rows.add(e.genDynamicObject()));
        return dy;
    }
}
