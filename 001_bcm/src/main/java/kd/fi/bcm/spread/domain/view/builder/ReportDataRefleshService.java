/*
 * Fills a spread's data cells with values read from an OLAP cube. reflesh first walks the first
 * sheet and works out each data cell's dimension-to-member coordinates. It groups the cells by
 * their ordered list of dimension names, so that each group is fetched with one query over the
 * members its cells use. Each cell then reads its own value from that result by its member values,
 * taken in the same order.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

/** Loads the values of a spread's data cells from the model's cube. */
public class ReportDataRefleshService {

    /**
     * This single measure is both queried and read back for every cell.
     */
    private static final String MEASURE = FacTabFieldDefEnum.FIELD_MONEY.getField();

    /**
     * Sets every data cell of the first sheet to its value in the cube (null when none), reading entity
     * and period through the suppliers; the cells count as unchanged afterwards.
     */
    public void reflesh(SpreadManager sm, String modelNumber, IRelaMembSupplier<String, String> orgSupplier,
            IRelaMembSupplier<String, String> periodSupplier) {
        Map<String, String> common = MDDataHandleService.getCommonMembers(sm);
        // Keys are dimension-name lists in coordinate order. The linked maps keep the groups and
        // the cells in first-seen order.
        Map<List<String>, List<Cell>> cellsByDims = new LinkedHashMap<>();
        Map<Cell, Map<String, String>> coordinatesOf = new LinkedHashMap<>();
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (!cell.isMdDataDomain() || cell.getMemberFromUserObject() == null) {
                return;
            }
            Map<String, String> coordinates = MDDataHandleService.getCellCoordinates(common, cell, orgSupplier, null);
            String period = coordinates.get(PresetConstant.PERIOD_DIM);
            // The period is mapped only when a supplier is given and the cell has a period;
            // otherwise the raw member stays.
            if (periodSupplier != null && period != null) {
                coordinates.put(PresetConstant.PERIOD_DIM, periodSupplier.access(period));
            }
            coordinatesOf.put(cell, coordinates);
            // Lists compare element by element in order. Cells whose coordinates give the same
            // dimension names in the same order therefore share a group and a query.
            cellsByDims.computeIfAbsent(new ArrayList<>(coordinates.keySet()), k -> new ArrayList<>()).add(cell);
        });
        // try-with-resources closes the connection after the last group, and also when a query
        // throws.
        try (OlapConnection connection = new OlapConnection(modelNumber)) {
            for (Map.Entry<List<String>, List<Cell>> e : cellsByDims.entrySet()) {
                List<String> dims = e.getKey();
                Map<String, Set<String>> members = new LinkedHashMap<>();
                for (Cell cell : e.getValue()) {
                    // Each dimension's filter is the set of members used by any cell of the group,
                    // with duplicates dropped by the set.
                    coordinatesOf.get(cell).forEach((d, m) -> members.computeIfAbsent(d, k -> new LinkedHashSet<>()).add(m));
                }
                List<DimensionFilterItem> filters = new ArrayList<>();
                members.forEach((d, m) -> filters.add(new DimensionFilterItem(d, m)));
                CellSet set = new OlapCommand(connection).ExecuteCellSet(dims.toArray(new String[0]), new String[]{MEASURE}, filters);
                for (Cell cell : e.getValue()) {
                    // The lookup key lists member values in coordinate order, which has to match
                    // the order of the dims passed to the query for this group.
                    Object value = set.get(coordinatesOf.get(cell).values().toArray(new String[0]), MEASURE);
                    cell.setValue(value);
                    cell.setChangeVal(false);
                }
            }
        }
    }
}
