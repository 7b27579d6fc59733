package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a combine group: the source members it takes (by mapped key) or, for a formula row,
 * the formula and its key, and the target members it writes to; the value is negated when the
 * row subtracts.
 */
public class MappedRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean isFloat;
    private final boolean negate;
    private final String expression;
    private final String uuid;
    private final Map<String, MappedSourceItem> srcMapped = new LinkedHashMap<>(8);
    private final Map<String, MappedTargetItem> targMapped = new LinkedHashMap<>(8);
    private final Map<MappedDimItem, DimMappedRelation.SingleDimRelationPair> srcDimRelations = new HashMap<>(4);

    public MappedRow(boolean isFloat, boolean negate) {
        this.isFloat = isFloat;
        this.negate = negate;
        this.expression = null;
        this.uuid = null;
    }

    /** A row whose value is the formula's result; uuid keys the formula in the calculation. */
    public MappedRow(String expression, String uuid) {
        this.isFloat = false;
        this.negate = false;
        this.expression = expression;
        this.uuid = uuid;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public boolean isNegate() {
        return negate;
    }

    public String getExpression() {
        return expression;
    }

    public String getUuid() {
        return uuid;
    }

    /** A second source item on a dimension already mapped joins the first one's scope. */
    public void addMappedSourceItem(MappedSourceItem item) {
        String key = item.getMappedDim().getMappedKey();
        MappedSourceItem exist = srcMapped.get(key);
        if (exist == null) {
            srcMapped.put(key, item);
        } else {
            exist.mergeSourceItem(item);
        }
    }

    public void addMappedTargetItem(MappedTargetItem item) {
        targMapped.put(item.getMappedDim().getMappedKey(), item);
    }

    public Map<String, MappedSourceItem> getSrcMapped() {
        return srcMapped;
    }

    public Map<String, MappedTargetItem> getTargMapped() {
        return targMapped;
    }

    public Iterator<Map.Entry<String, MappedSourceItem>> srcMappediterator() {
        return srcMapped.entrySet().iterator();
    }

    /** The single-dimension relation a follow-value source dimension is mapped through. */
    public void mapSrcDim2Relation(MappedDimItem srcDim, DimMappedRelation.SingleDimRelationPair relation) {
        srcDimRelations.put(srcDim, relation);
    }

    public DimMappedRelation.SingleDimRelationPair getSrcDimRelation(MappedDimItem srcDim) {
        return srcDimRelations.get(srcDim);
    }

    public Map<MappedDimItem, DimMappedRelation.SingleDimRelationPair> getSrcDimRelations() {
        return srcDimRelations;
    }
}
