/*
 * Value object for one import source: a numeric-string index, a display name, a base-data entity
 * and its group entity. Ordering, equality and hashing all use only the index.
 */
package kd.fi.bcm.formplugin.dimension.vo;

import java.util.Objects;

/**
 * 自定义维度成员的引入来源：序号、名称、基础资料实体及其分组实体；按序号数值排序
 */
public class BaseDataSource implements Comparable<BaseDataSource> {
    private final String index;
    private final String name;
    private final String entityNum;
    private final String groupEntityNum;

    public BaseDataSource(String index, String name, String entityNum, String groupEntityNum) {
        this.index = index;
        this.name = name;
        this.entityNum = entityNum;
        this.groupEntityNum = groupEntityNum;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getGroupEntityNum() {
        return groupEntityNum;
    }

    @Override
    public int compareTo(BaseDataSource other) {
        // Indexes compare as integers, so "2" sorts before "10"; a non-numeric index throws
        // NumberFormatException.
        return Integer.compare(Integer.parseInt(index), Integer.parseInt(other.index));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaseDataSource && Objects.equals(index, ((BaseDataSource) o).index);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(index);
    }
}
