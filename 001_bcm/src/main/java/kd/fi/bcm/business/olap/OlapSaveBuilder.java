/*
 * Collects everything one cube write needs and sends it in a single call. The fixed dimension
 * members, cross dimensions, measures and cells can be set in any order before doSave. doSave
 * turns them into a SaveCommandInfo and a CellSet, saves them through OlapServiceHelper and, when
 * asked, passes the same objects on to DataMonitorServiceHelper.
 */
package kd.fi.bcm.business.olap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.DataMonitorServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * Saves cells to a model's cube: the members of the fixed dimensions, the cross dimensions each cell's key
 * follows, the measure, and the cells (key members, value).
 */
public class OlapSaveBuilder {

    private final String cube;
    /**
     * The LinkedHashMap keeps the order in which dimensions were added; adding the same dimension
     * again replaces its member.
     */
    private final Map<String, String> fixedDimensions = new LinkedHashMap<>();
    private String[] crossDimensions = new String[0];
    private String[] measures = new String[0];
    /**
     * Each pair's p1 holds one member per cross dimension, in crossDimensions order, and p2 holds
     * the value.
     */
    private final List<Pair<String[], Object>> cells = new ArrayList<>();
    private boolean needMonitorDataStatus;

    public OlapSaveBuilder(String cube) {
        this.cube = cube;
    }

    public void addFixedDimension(String dimNumber, String memberNumber) {
        fixedDimensions.put(dimNumber, memberNumber);
    }

    public void setCrossDimensions(String[] crossDimensions) {
        this.crossDimensions = crossDimensions;
    }

    public void setMeasures(String[] measures) {
        this.measures = measures;
    }

    public void setCellSet(Collection<Pair<String[], Object>> cellSet) {
        // The cell list is replaced, not appended to; entries are copied into it, so later changes
        // to the caller's collection do not reach the builder.
        cells.clear();
        cells.addAll(cellSet);
    }

    public void setNeedMonitorDataStatus(boolean needMonitorDataStatus) {
        this.needMonitorDataStatus = needMonitorDataStatus;
    }

    /** Writes the cells (value into the first measure); a null value clears the cell. */
    public void doSave() {
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(crossDimensions);
        info.setMeasures(measures);
        fixedDimensions.forEach((dim, member) -> info.addfixedDimension(new String[]{dim, member}));
        CellSet cellSet = new CellSet(crossDimensions, measures);
        for (Pair<String[], Object> cell : cells) {
            // Only the first measure gets a value, so measures must hold at least one entry
            // whenever there are cells, or measures[0] throws.
            cellSet.set(cell.p1, measures[0], cell.p2);
        }
        OlapServiceHelper.saveData(info, cellSet, cube);
        // Monitoring runs only after the save and is given the same command info and cell set.
        if (needMonitorDataStatus) {
            DataMonitorServiceHelper.dataMonitor(info, cube, cellSet);
        }
    }
}
