/*
 * Serializable holder that pairs a template id and number with two dynamic object types: a plain
 * type and a business-model base type. The one-argument constructor leaves number null. toString
 * prints all four fields.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.io.Serializable;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MultiTemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;


    public MultiTemplateModel(Long tempId, String number) {
        this.tempId = tempId;
        this.number = number;
    }

    public MultiTemplateModel(Long tempId) {
        super();
        this.tempId = tempId;
    }

    /**
     * Neither constructor sets type or basetype; both stay null until their setters are called,
     * and toString shows them as "null".
     */
    private DynamicObjectType type;
    //业务模型
    private DynamicObjectType basetype;
    private Long tempId;
    private String number;

    public DynamicObjectType getType() {
        return type;
    }

    public DynamicObjectType getBasetype() {
        return basetype;
    }

    public void setBasetype(DynamicObjectType basetype) {
        this.basetype = basetype;
    }

    public void setType(DynamicObjectType type) {
        this.type = type;
    }

    public Long getTempId() {
        return tempId;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return "MultiTemplateModel{" +
                "type=" + type +
                ", basetype=" + basetype +
                ", tempId=" + tempId +
                ", number='" + number + '\'' +
                '}';
    }
}
