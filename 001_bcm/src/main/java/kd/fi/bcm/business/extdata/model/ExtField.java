/*
 * Holds an extension field row of entity bcm_structofextend. Besides the inherited id, number and
 * name, it carries the field's column mapping and data type, which ExtendsModel fills from the
 * joined extfield columns.
 */
package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;

public class ExtField extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    private String mapped;

    private String dataType;


    public ExtField() {
        setDataEntityNumber("bcm_structofextend");
    }

    public ExtField(long id, String number, String name) {
        setDataEntityNumber("bcm_structofextend");
        setId(id);
        setNumber(number);
        setName(name);
    }

    public String getMapped() {
        return mapped;
    }

    public void setMapped(String mapped) {
        this.mapped = mapped;
    }

    public String getDataType(){
        return dataType;
    }

    public void setDataType(String dataType){
        this.dataType=dataType;
    }

}
