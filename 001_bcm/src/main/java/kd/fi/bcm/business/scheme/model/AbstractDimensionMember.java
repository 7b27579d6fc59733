package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * A member a scheme selects on one dimension, with its range (scope); it resolves to the member numbers
 * and ids the range covers.
 */
public abstract class AbstractDimensionMember implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Dimension dimension;
    private final String number;
    private final Long id;
    private final int scope;

    protected AbstractDimensionMember(Dimension dimension, String number, Long id, int scope) {
        this.dimension = dimension;
        this.number = number;
        this.id = id;
        this.scope = scope;
    }

    /** Whether the member is a value of a custom property rather than a member of the dimension. */
    protected abstract boolean isCustom();

    public Dimension getDimension() {
        return dimension;
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public int getScope() {
        return scope;
    }

    private MembRangeItem rangeItem(String modelId) {
        return new MembRangeItem(dimension.getEntity(), id, number, RangeEnum.getRangeByVal(scope), isCustom(), Long.valueOf(modelId));
    }

    public Set<String> resolveItems(String modelId) {
        Set<String> numbers = new LinkedHashSet<>();
        rangeItem(modelId).matchItems(item -> numbers.add(item.number));
        return numbers;
    }

    public Set<Long> resolveItemIds(String modelId) {
        Set<Long> ids = new LinkedHashSet<>();
        rangeItem(modelId).matchItems(item -> ids.add(Long.valueOf(item.id.toString())));
        return ids;
    }

    /** Adds the member as a row (dimension, dimensionmember, scope) of a scheme's detail entry. */
    public void toDy(DynamicObjectCollection dys) {
        DynamicObject row = dys.addNew();
        row.set("dimension", dimension.getId());
        row.set("dimensionmember", id);
        row.set("scope", scope);
    }

    /** "name" or "name的range", followed by a separator, with the name looked up by number. */
    public String toString(Map<String, String> numberToName) {
        StringBuilder sb = new StringBuilder();
        String name = numberToName.get(number);
        RangeEnum.buildScopeShowName(sb, name == null ? number : name, scope);
        return sb.toString();
    }
}
