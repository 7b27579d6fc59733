package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

/**
 * The dimension mapping of an integration scheme: single-dimension relations (source dimension to
 * target dimension, type 1), dimensions with default members on the target (2) or source (3)
 * side, and the dimensions of the multi-dimension member mapping (4).
 */
public class DimMappedRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Long, SingleDimRelationPair> singleById = new LinkedHashMap<>(16);
    /** Source dimension, target dimension to the type-1 relation between them. */
    private final Table<MappedDimItem, MappedDimItem, SingleDimRelationPair> singleMappedRelationPair = HashBasedTable.create();
    private final Map<Long, DimAndDefValRela> sourceDefaultVals = new LinkedHashMap<>(8);
    private final Map<Long, DimAndDefValRela> targetDefaultVals = new LinkedHashMap<>(8);
    private final MultiDimRelationPair multiDimRelaionPair = new MultiDimRelationPair();

    public void addSingleDimRelation(SingleDimRelationPair pair) {
        singleById.put(pair.getId(), pair);
        if (pair.getMappedType() == 1 && pair.getSourceDimItem() != null && pair.getTargetDimItem() != null) {
            singleMappedRelationPair.put(pair.getSourceDimItem().getDimItem(), pair.getTargetDimItem().getDimItem(), pair);
        } else if (pair.getMappedType() == 2 && pair.getTargetDimItem() != null) {
            targetDefaultVals.put(pair.getTargetDimItem().getDimItem().getId(), pair.getTargetDimItem());
        } else if (pair.getMappedType() == 3 && pair.getSourceDimItem() != null) {
            sourceDefaultVals.put(pair.getSourceDimItem().getDimItem().getId(), pair.getSourceDimItem());
        }
    }

    /** The type-1 relation whose source or target dimension has that id. */
    public SingleDimRelationPair getSingeDimRelationByDimId(long dimId) {
        for (SingleDimRelationPair pair : singleMappedRelationPair.values()) {
            if (pair.getSourceDimItem().getDimItem().getId() == dimId || pair.getTargetDimItem().getDimItem().getId() == dimId) {
                return pair;
            }
        }
        return null;
    }

    public SingleDimRelationPair getSingleDimRelaBySrcAndTargDim(MappedDimItem srcDim, MappedDimItem targDim) {
        return singleMappedRelationPair.get(srcDim, targDim);
    }

    public Table<MappedDimItem, MappedDimItem, SingleDimRelationPair> getSingleMappedRelationPair() {
        return singleMappedRelationPair;
    }

    /** Source dimension id to its default members. */
    public Map<Long, DimAndDefValRela> getSourceDefaultVals() {
        return sourceDefaultVals;
    }

    /** Target dimension id to its default members. */
    public Map<Long, DimAndDefValRela> getTargetDefaultVals() {
        return targetDefaultVals;
    }

    public MultiDimRelationPair getMultiDimRelaionPair() {
        return multiDimRelaionPair;
    }

    /** A dimension with the default members it takes when a row gives none. */
    public static class DimAndDefValRela implements Serializable {

        private static final long serialVersionUID = 1L;

        private final MappedDimItem dimItem;
        private final List<MappedMembItem> defVals = new ArrayList<>(4);

        public DimAndDefValRela(MappedDimItem dimItem) {
            this.dimItem = dimItem;
        }

        public MappedDimItem getDimItem() {
            return dimItem;
        }

        public void addMappedDefaultVal(MappedDefaultVal val) {
            defVals.add(val);
        }

        public List<MappedMembItem> getDefVals() {
            return defVals;
        }
    }

    /** One row of the dimension mapping: its type and the source and target dimension sides. */
    public static class SingleDimRelationPair implements Serializable {

        private static final long serialVersionUID = 1L;

        private final long id;
        private final int mappedType;
        private long dimMappedId;
        private DimAndDefValRela sourceDimItem;
        private DimAndDefValRela targetDimItem;

        public SingleDimRelationPair(long id, int mappedType) {
            this.id = id;
            this.mappedType = mappedType;
            this.dimMappedId = id;
        }

        public long getId() {
            return id;
        }

        public int getMappedType() {
            return mappedType;
        }

        public long getDimMappedId() {
            return dimMappedId;
        }

        public void setDimMappedId(long dimMappedId) {
            this.dimMappedId = dimMappedId;
        }

        public DimAndDefValRela getSourceDimItem() {
            return sourceDimItem;
        }

        public void setSourceDimItem(DimAndDefValRela sourceDimItem) {
            this.sourceDimItem = sourceDimItem;
        }

        public DimAndDefValRela getTargetDimItem() {
            return targetDimItem;
        }

        public void setTargetDimItem(DimAndDefValRela targetDimItem) {
            this.targetDimItem = targetDimItem;
        }
    }

    /** The source and target dimensions of the multi-dimension member mapping, by dimension id. */
    public static class MultiDimRelationPair implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Map<Long, MappedDimItem> sourceDimMap = new LinkedHashMap<>(8);
        private final Map<Long, MappedDimItem> targetDimMap = new HashMap<>(8);

        public Map<Long, MappedDimItem> getSourceDimMap() {
            return sourceDimMap;
        }

        public Map<Long, MappedDimItem> getTargetDimMap() {
            return targetDimMap;
        }
    }
}
