package kd.fi.bcm.business.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * The dimensions, in order, whose members make up a MemberGroupKey.
 */
public class DimGroupKey {

    private final List<String> dimensions;

    public DimGroupKey(List<String> dimensions) {
        this.dimensions = new ArrayList<>(dimensions);
    }

    public int getIndex(String dimension) {
        return dimensions.indexOf(dimension);
    }
}
