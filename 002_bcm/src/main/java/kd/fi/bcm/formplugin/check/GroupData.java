package kd.fi.bcm.formplugin.check;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;

/** One group of a check record's entries: side by side pairs (my, opposite) or the plain list, with the group's difference. */
public class GroupData {
    private final List<Pair<DynamicObject, DynamicObject>> myopData;
    private final List<DynamicObject> allData;
    private final BigDecimal groupDiff;
    private final boolean myop;
    private final Map<Long, Map<String, Set<Pair<Long, String>>>> dimCombineMap;

    public GroupData(List<Pair<DynamicObject, DynamicObject>> myopData, List<DynamicObject> allData, BigDecimal groupDiff,
            Boolean myop, Map<Long, Map<String, Set<Pair<Long, String>>>> dimCombineMap) {
        this.myopData = myopData;
        this.allData = allData;
        this.groupDiff = groupDiff;
        this.myop = Boolean.TRUE.equals(myop);
        this.dimCombineMap = dimCombineMap;
    }

    /** The rows to show: pairs of (my entry, opposite entry) in the side by side layout, else the entries. */
    @SuppressWarnings("rawtypes")
    public List getData() {
        return myop ? myopData : allData;
    }

    public List<Pair<DynamicObject, DynamicObject>> getMyopData() {
        return myopData;
    }

    public List<DynamicObject> getAllData() {
        return allData;
    }

    public BigDecimal getGroupDiff() {
        return groupDiff;
    }

    public boolean isMyop() {
        return myop;
    }

    public Map<Long, Map<String, Set<Pair<Long, String>>>> getDimCombineMap() {
        return dimCombineMap;
    }
}
