/*
 * Picks one of four shared, stateless match rules from a source item's scope, then tests a source
 * value against the item or its scope members. The context argument is accepted but not read.
 */
package kd.fi.bcm.business.integrationnew.filter;

import java.util.SortedSet;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;

/**
 * The filter of a source mapping item by its scope: equal to the member ("*" takes all), one of
 * the listed members, starting with the member, or between the two members of a range.
 */
public class FilterFactory {

    private static final String ALL = "*";

    /**
     * "*" matches every value, including null; a null item number matches nothing.
     */
    private static final IFilter<String> EQUALS = (item, value, ctx) -> ALL.equals(item.getNumber())
            || item.getNumber() != null && item.getNumber().equals(value);

    private static final IFilter<String> INCLUDE = (item, value, ctx) -> item.getScopeSourceItems().stream()
            .anyMatch(i -> ALL.equals(i.getNumber()) || i.getNumber() != null && i.getNumber().equals(value));

    /**
     * Prefix test: member 1001 matches 100102 but not 10, and "*" is not a wildcard here.
     */
    private static final IFilter<String> LIKE = (item, value, ctx) -> item.getScopeSourceItems().stream()
            .anyMatch(i -> value != null && i.getNumber() != null && value.startsWith(i.getNumber()));

    private static final IFilter<String> RANGE = (item, value, ctx) -> {
        SortedSet<MappedSourceItem> bounds = item.getScopeSourceItems();
        if (value == null || bounds.isEmpty()) {
            return false;
        }
        String low = bounds.first().getNumber();
        String high = bounds.last().getNumber();
        // Plain string order, not numeric: with bounds 1001 and 1099 the value 105 passes, since
        // "105" sorts after "1001" and before "1099".
        return value.compareTo(low) >= 0 && value.compareTo(high) <= 0;
    };

    private FilterFactory() {
    }

    public static IFilter<String> getFilter(MappedSourceItem item, IIntegrateContext ctx) {
        switch (MapScopeEnum.getEnumByindex(item.getScope())) {
            case INCLUDE:
                return INCLUDE;
            case LIKE:
                return LIKE;
            case RANGE:
                return RANGE;
            // Any other scope, including equality, falls back to EQUALS.
            default:
                return EQUALS;
        }
    }
}
