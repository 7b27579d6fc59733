/*
 * Typed accessors over the key-value storage of DynaEntityObject: each getter reads a key with get
 * and each setter writes it with put. Values are converted on read, so a missing value or one
 * stored in another form still gives a result.
 */
package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.Dimension;

/**
 * One column of an extends model, either a dimension or an extension field, in the model's column order.
 */
public class FieldEntry extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    /**
     * seq is parsed from its text form, so a stored Integer, Long or String all work. Null stays
     * null, and non-numeric text throws NumberFormatException.
     */
    public Integer getSeq() {
        Object seq = get("seq");
        return seq == null ? null : Integer.valueOf(seq.toString());
    }

    public void setSeq(Integer seq) {
        put("seq", seq);
    }

    /**
     * In both flag getters only a stored Boolean.TRUE counts; null, false or any other value, such
     * as the string "true", gives false.
     */
    public boolean getIsNecessary() {
        return Boolean.TRUE.equals(get("isnecessary"));
    }

    public void setIsNecessary(boolean isNecessary) {
        put("isnecessary", isNecessary);
    }

    public boolean getUniqueCheck() {
        return Boolean.TRUE.equals(get("uniquecheck"));
    }

    public void setUniqueCheck(boolean uniqueCheck) {
        put("uniquecheck", uniqueCheck);
    }

    /** A FieldTypeEnum type: a dimension or an extension field. */
    public int getFieldType() {
        // A missing type reads as 0; anything else is parsed from its text and throws
        // NumberFormatException if it is not an integer.
        Object type = get("fieldtype");
        return type == null ? 0 : Integer.parseInt(type.toString());
    }

    public void setFieldType(int fieldType) {
        put("fieldtype", fieldType);
    }

    /**
     * These casts throw ClassCastException if another type was stored under the key.
     */
    public ExtField getExtField() {
        return (ExtField) get("extfield");
    }

    public void setExtField(ExtField extField) {
        put("extfield", extField);
    }

    public Dimension getDimension() {
        return (Dimension) get("dimension");
    }

    public void setDimension(Dimension dimension) {
        put("dimension", dimension);
    }
}
