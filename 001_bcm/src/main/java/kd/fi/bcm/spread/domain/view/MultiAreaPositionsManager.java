package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.dao.Tuple;

/**
 * The areas of a spread, each with its row and column domains. An area is found by its start position
 * and range, so a new PositionInfo with the same two stands for the stored one.
 */
public class MultiAreaPositionsManager implements Iterable<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>>, Serializable {

    private static final long serialVersionUID = 1L;
    private final List<PositionInfo> positions = new ArrayList<>();
    private final List<Tuple<RowDimDomain, ColumnDimDomain>> domains = new ArrayList<>();
    /** Per area, the member combinations (one member number per row/column dimension) deleted from its float rows. */
    private final Map<PositionInfo, List<String[]>> dynaDelVal = new HashMap<>();

    private int indexOf(String startPosition, String areaRange) {
        for (int i = 0; i < positions.size(); i++) {
            PositionInfo p = positions.get(i);
            if (Objects.equals(p.getStartPosition(), startPosition) && Objects.equals(p.getAreaRange(), areaRange)) {
                return i;
            }
        }
        return -1;
    }

    private int indexOf(PositionInfo info) {
        int i = positions.indexOf(info);
        return i >= 0 ? i : indexOf(info.getStartPosition(), info.getAreaRange());
    }

    /**
     * Adds the area, or replaces the stored area of the same start and range together with its domains; an area
     * handed no domains (one set in the designer) gets empty ones, which its layout fills.
     */
    public void addArea(PositionInfo info, RowDimDomain rowDomain, ColumnDimDomain colDomain) {
        Tuple<RowDimDomain, ColumnDimDomain> tuple = new Tuple<>(rowDomain == null ? new RowDimDomain() : rowDomain,
                colDomain == null ? new ColumnDimDomain() : colDomain);
        int i = indexOf(info);
        if (i >= 0) {
            positions.set(i, info);
            domains.set(i, tuple);
        } else {
            positions.add(info);
            domains.add(tuple);
        }
    }

    public void removeArea(PositionInfo info) {
        int i = indexOf(info);
        if (i >= 0) {
            dynaDelVal.remove(positions.get(i));
            positions.remove(i);
            domains.remove(i);
        }
    }

    public Set<PositionInfo> getPostionInfoSet() {
        return new LinkedHashSet<>(positions);
    }

    public PositionInfo findPositionInfo(String startPosition, String areaRange) {
        int i = indexOf(startPosition, areaRange);
        return i >= 0 ? positions.get(i) : null;
    }

    /** The stored area with this range. */
    public PositionInfo searchStorePositionInfo(String areaRange) {
        for (PositionInfo p : positions) {
            if (Objects.equals(p.getAreaRange(), areaRange)) {
                return p;
            }
        }
        return null;
    }

    /** The stored area that the given area stands for: the same start and range, else the same range. */
    public PositionInfo searchStorePositionInfo(PositionInfo info) {
        int i = indexOf(info);
        return i >= 0 ? positions.get(i) : searchStorePositionInfo(info.getAreaRange());
    }

    /** The stored area that the given (copied) area stands for. */
    public PositionInfo searchStorePositionInfodev(PositionInfo info) {
        int i = indexOf(info);
        return i >= 0 ? positions.get(i) : searchStorePositionInfo(info.getOriginalAreaRange());
    }

    public RowDimDomain getRowDimDoman(PositionInfo info) {
        int i = indexOf(info);
        return i >= 0 ? domains.get(i).k : null;
    }

    public ColumnDimDomain getColDimDomain(PositionInfo info) {
        int i = indexOf(info);
        return i >= 0 ? domains.get(i).v : null;
    }

    public Tuple<RowDimDomain, ColumnDimDomain> getRowAndColDomainByPosition(PositionInfo info) {
        int i = indexOf(info);
        return i >= 0 ? domains.get(i) : null;
    }

    /** Gives every area new, empty row and column domains. */
    public void reSetRowColDimDomain() {
        for (int i = 0; i < domains.size(); i++) {
            domains.set(i, new Tuple<>(new RowDimDomain(), new ColumnDimDomain()));
        }
    }

    /** Records a deleted member combination of an area; with a replacement, that one is recorded in its place. */
    public void putDynaDelVal(PositionInfo info, String[] members, String[] replaced) {
        int i = indexOf(info);
        List<String[]> list = dynaDelVal.computeIfAbsent(i >= 0 ? positions.get(i) : info, k -> new ArrayList<>());
        if (replaced != null) {
            list.removeIf(m -> java.util.Arrays.equals(m, replaced));
        }
        list.add(members);
    }

    public Map<PositionInfo, List<String[]>> getDynaDelVal() {
        return dynaDelVal;
    }

    @Override
    public Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> iterator() {
        List<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> entries = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            entries.add(new AbstractMap.SimpleEntry<>(positions.get(i), domains.get(i)));
        }
        return entries.iterator();
    }
}
