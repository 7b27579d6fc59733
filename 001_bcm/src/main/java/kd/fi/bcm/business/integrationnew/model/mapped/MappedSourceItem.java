package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * The source member a mapped row takes data of on one source dimension, with its range scope and
 * whether the row's value follows the source member (the member is carried over, not fixed).
 */
public class MappedSourceItem extends MappedMembItem {

    private static final long serialVersionUID = 1L;

    private final int seq;
    private final int scope;
    private final boolean floatDim;
    private final boolean floatText;
    private long propId;
    private int priority;
    private boolean followValue;
    /** The source items listed together on this dimension (include list, range bounds), by number. */
    private final SortedSet<MappedSourceItem> scopeSourceItems = new TreeSet<>(
            Comparator.comparing((Function<MappedSourceItem, String> & Serializable) MappedSourceItem::getNumber,
                    Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparingInt((ToIntFunction<MappedSourceItem> & Serializable) MappedSourceItem::getSeq));

    public MappedSourceItem(long membId, String number, MappedDimItem mappedDim, int seq, int scope, boolean floatDim,
            boolean floatText) {
        super(membId, number, mappedDim);
        this.seq = seq;
        this.scope = scope;
        this.floatDim = floatDim;
        this.floatText = floatText;
        scopeSourceItems.add(this);
    }

    public int getSeq() {
        return seq;
    }

    public int getScope() {
        return scope;
    }

    public boolean isFloatDim() {
        return floatDim;
    }

    public boolean isFloatText() {
        return floatText;
    }

    public long getPropId() {
        return propId;
    }

    public void setPropId(long propId) {
        this.propId = propId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isFollowValue() {
        return followValue;
    }

    public void setFollowValueFlag(boolean followValue) {
        this.followValue = followValue;
    }

    public SortedSet<MappedSourceItem> getScopeSourceItems() {
        return scopeSourceItems;
    }

    /** Adds another item of the same dimension to this item's scope. */
    public void mergeSourceItem(MappedSourceItem other) {
        scopeSourceItems.addAll(other.getScopeSourceItems());
    }
}
