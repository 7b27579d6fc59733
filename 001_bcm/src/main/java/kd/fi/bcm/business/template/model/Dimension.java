/*
 * Holds a model dimension's stored fields and the names used to find its members, kept as map
 * entries under their stored field names.
 */
package kd.fi.bcm.business.template.model;

/**
 * A dimension of a model (bcm_dimension) as a template uses it.
 */
public class Dimension extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public Dimension() {
        setDataEntityNumber("bcm_dimension");
    }

    public String getMemberEntityNumber() {
        // The membermodel value names the entity holding this dimension's members.
        // FilterDimensionEntry queries that entity for member number and name.
        return (String) get("membermodel");
    }

    public void setMemberEntityNumber(String memberEntityNumber) {
        put("membermodel", memberEntityNumber);
    }

    public String getFieldmapped() {
        return (String) get("fieldmapped");
    }

    public void setFieldmapped(String fieldmapped) {
        put("fieldmapped", fieldmapped);
    }

    public String getShortNumber() {
        return (String) get("shortnumber");
    }

    public void setShortNumber(String shortNumber) {
        put("shortnumber", shortNumber);
    }

    /**
     * The model id is stored as the given text and is not parsed.
     */
    public void setModelId(String modelId) {
        put("model", modelId);
    }
}
