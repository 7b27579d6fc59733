/*
 * Pairs a deserialized data object with what can only be resolved after loading: the parent bill's
 * key for an entry row, and the raw ids of each multi-select base data property.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 反序列化的数据对象，附带分录的父单据主键及多选基础资料的原主键
 */
public class DynamicObjWrap {
    private final DynamicObject value;

    /**
     * Stays null unless set, as for objects that are not entry rows.
     */
    private String parentPk;

    /**
     * Insertion order is kept. Adding the same property twice replaces its id list.
     */
    private final Map<MulBasedataProp, List<String>> mulBasedataIds = new LinkedHashMap<>(4);

    public DynamicObjWrap(DynamicObject value) {
        this.value = value;
    }

    public DynamicObject getValue() {
        return value;
    }

    public String getParentPk() {
        return parentPk;
    }

    public void setParentPk(String parentPk) {
        this.parentPk = parentPk;
    }

    public void addMultiPropEntry(MulBasedataProp prop, List<String> basedataIds) {
        mulBasedataIds.put(prop, basedataIds);
    }

    public Map<MulBasedataProp, List<String>> getMulBasedataIds() {
        return mulBasedataIds;
    }
}
