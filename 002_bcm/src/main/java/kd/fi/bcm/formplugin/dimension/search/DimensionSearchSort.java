/*
 * Immutable pair of a sort index and a member long number for one search hit; it defines no
 * ordering itself, so callers sort by getIndex.
 */
package kd.fi.bcm.formplugin.dimension.search;

/**
 * 搜索命中的成员：排序序号（按存储类型，小者在前）及其长编码
 */
public class DimensionSearchSort {
    private final int index;

    private final String longNumber;

    public DimensionSearchSort(int index, String longNumber) {
        this.index = index;
        this.longNumber = longNumber;
    }

    public int getIndex() {
        return index;
    }

    public String getLongNumber() {
        return longNumber;
    }
}
