package kd.fi.bcm.business.permission.strategy;

import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * Decides whether a member falls under a permission or distribution given as a member with a range.
 */
public class PermControlStrategy {

    private final RangeEnum range;

    private PermControlStrategy(RangeEnum range) {
        this.range = range;
    }

    public static PermControlStrategy getStrategy(RangeEnum range) {
        return new PermControlStrategy(range);
    }

    public RangeEnum getRange() {
        return range;
    }

    public boolean isMatchPermission(MembBaseItem item, Object memberId) {
        MembBaseItem ranged = item.range == range ? item
                : new MembBaseItem(item.entity, item.id, item.longnumber, item.number, range, item.isCustom, item.modelId);
        return ranged.isMatched(memberId);
    }
}
