/*
 * Loads the dimensions of one model from bcm_dimension, ordered by dseq, and keeps them as a list
 * plus three lookups: id to dimension, mapped field to id and number to id. The lookups are filled
 * while the list is built, and removeIf drops a dimension from the list and all three maps
 * together, so removals should go through it rather than through the list returned by
 * getDimensions. It also records whether any dimension is user-defined.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 方案公式相关上下文信息；
 */
public class SchemeContext implements Serializable {

    private final long model;
    private final List<Dimension> dimensions;
    private final String modelNumber;
    private final Map<String, Long> fieldMap;
    private final Map<String, Long> numberMap;
    private final Map<Long, Dimension> idMap;

    private boolean hasUserDefinedDim = false;

    public SchemeContext(long model){
        this.model = model;
        this.fieldMap = new HashMap<>();
        this.numberMap = new HashMap<>();
        this.idMap = new HashMap<>();
        this.modelNumber = MemberReader.findModelNumberById(model);
        DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension",
                "shortnumber,id,dseq,membermodel,issysdimension,name,number,fieldmapped", new QFilter("model", "=", model).toArray(), "dseq");
         // Dimensions that share a mapped field or number overwrite earlier map entries, so the
         // later one in dseq order wins.
         this.dimensions =  dimensions.stream().map(p->{
            Dimension dimension = new Dimension(p);
            dimension.setSeq(p.getInt("dseq"));
            dimension.setMembermodel(p.getString("membermodel"));
            idMap.put(dimension.getId(),dimension);
            fieldMap.put(dimension.getFieldmapped(),dimension.getId());
            numberMap.put(dimension.getNumber(),dimension.getId());
            if(!hasUserDefinedDim && !dimension.isIssys()){
                hasUserDefinedDim = true;
            }
            return dimension;
        }).collect(
                Collectors.toList());
    }

    public boolean removeIf(Predicate<? super Dimension> predicate){
        Objects.requireNonNull(predicate);
        boolean isToRemove = false;
        // hasUserDefinedDim is not recomputed here and keeps its value from construction.
        for (Iterator<Dimension> iterator = dimensions.iterator(); iterator.hasNext();) {
            Dimension dimension = iterator.next();
            if (predicate.test(dimension)) {
                iterator.remove();
                isToRemove = true;
                idMap.remove(dimension.getId());
                fieldMap.remove(dimension.getFieldmapped());
                numberMap.remove(dimension.getNumber());
            }
        }
        return isToRemove;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    public long getModel() {
        return model;
    }

    public Dimension getDimensionById(long dimensionid){
        return dimensions.stream().filter(p->dimensionid==p.getId()).findFirst().orElse(null);
    }

    public Dimension getDimensionByNumber(String dimnumber){
        // Matches the number ignoring case by scanning the list, unlike numberMap, whose keys keep
        // their stored case.
        return dimensions.stream().filter(p->dimnumber.equalsIgnoreCase(p.getNumber())).findFirst().orElse(null);
    }

    public Dimension getDimensionByField(String fieldKey){
        // The field key must match getFieldmapped exactly, which for a blank mapped field is the
        // lower-cased number; the id found then selects the dimension.
        Long dimId = fieldMap.get(fieldKey);
        if(dimId!=null){
            return idMap.get(dimId);
        }
        return null;
    }


    public Map<String, Long> getNumberMap() {
        return numberMap;
    }

    public Map<String, Long> getFieldMap() {
        return fieldMap;
    }

    public boolean hasUserDefinedDim() {
        return hasUserDefinedDim;
    }
}
