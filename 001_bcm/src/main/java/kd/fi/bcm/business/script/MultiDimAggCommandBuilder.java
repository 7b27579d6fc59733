/*
 * Axes and the filter are created through builtAggAxis and builtFilter and only take effect once
 * their endBuilt is called. postCommand reads the money measure for each axis's right members
 * within the filter, rewrites each axis dimension's member to that axis's left member, adds up
 * cells that then share the same member key, and saves the sums back to the cube. The dimensions
 * are those of the model whose number equals the cube name, in dseq order.
 */
package kd.fi.bcm.business.script;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kotlin.Pair;

/**
 * An aggregation command over several dimensions at once: on each axis the left member receives the sum
 * of the right members; the cells are limited by the filter.
 */
public class MultiDimAggCommandBuilder {

    private final String cube;
    private final List<AggAxis> axes = new ArrayList<>();
    private final List<DimensionFilterItem> filters = new ArrayList<>();

    public MultiDimAggCommandBuilder(String cube) {
        this.cube = cube;
    }

    /**
     * An axis that is never ended with endBuilt is not added and so not used.
     */
    public AggAxis builtAggAxis() {
        return new AggAxis();
    }

    public AggFilter builtFilter() {
        return new AggFilter();
    }

    public void postCommand() {
        List<String> dims = new ArrayList<>();
        // The dseq order of these dimensions is the column order of both the cells read and the
        // cells saved.
        QueryServiceHelper.query("bcm_dimension", "number", new QFilter[]{new QFilter("model.number", "=", cube)}, "dseq")
                .forEach(d -> dims.add(d.getString("number")));
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        List<DimensionFilterItem> query = new ArrayList<>(filters);
        // A caller filter on an axis dimension is dropped and replaced by that axis's right items,
        // so the read covers exactly those members there.
        query.removeIf(f -> axes.stream().anyMatch(a -> a.mainDimensionName.equals(f.getName())));
        axes.forEach(a -> query.add(new DimensionFilterItem(a.mainDimensionName, a.rightItems)));
        String[] dimArr = dims.toArray(new String[0]);
        CellSet source;
        // The connection is closed by try-with-resources as soon as the cells are read.
        try (OlapConnection conn = new OlapConnection(cube)) {
            source = new OlapCommand(conn).ExecuteCellSet(dimArr, new String[]{measure}, query);
        }
        Map<List<String>, Object> sums = new LinkedHashMap<>();
        Iterator<Pair<MembersKey, Object>> it = source.getMetricEntries(measure);
        while (it.hasNext()) {
            Pair<MembersKey, Object> cell = it.next();
            // Worked example: axis Process with left TADJ and right ADJ, Rpt; cells (E1, ADJ)=10
            // and (E1, Rpt)=5 both become (E1, TADJ) and merge below into 15.
            String[] members = new String[dimArr.length];
            for (int i = 0; i < dimArr.length; i++) {
                members[i] = cell.getFirst().getKey(i);
                // If two axes name the same dimension, the later axis's left item wins.
                for (AggAxis a : axes) {
                    if (a.mainDimensionName.equals(dimArr[i])) {
                        members[i] = a.leftItem;
                    }
                }
            }
            // Arrays.asList gives a list with value equality, so equal member keys meet in one map
            // entry and their values are added as BigDecimal.
            sums.merge(Arrays.asList(members), toDecimal(cell.getSecond()), (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
        }
        CellSet target = new CellSet(dimArr, new String[]{measure});
        sums.forEach((k, v) -> target.set(k.toArray(new String[0]), measure, v));
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dimArr);
        info.setMeasures(new String[]{measure});
        // Only summed cells are saved; left-member cells that receive no source value are not
        // written.
        OlapServiceHelper.saveData(info, target, cube, false);
    }

    private static BigDecimal toDecimal(Object v) {
        // Values of other types go through their string form, so a Double 1.5 becomes 1.5.
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v));
    }

    /** One axis: the dimension, its target member and the members added up into it. */
    public class AggAxis {
        private String mainDimensionName;
        private String leftItem;
        private List<String> rightItems = new ArrayList<>();

        public AggAxis setMainDimensionName(String mainDimensionName) {
            this.mainDimensionName = mainDimensionName;
            return this;
        }

        public AggAxis setLeftAggExpressionItem(String leftItem) {
            this.leftItem = leftItem;
            return this;
        }

        public AggAxis setRightAggExpressionItemsByDefaultAddOprt(String... rightItems) {
            // Each call replaces the earlier right items with a new list.
            this.rightItems = new ArrayList<>(Arrays.asList(rightItems));
            return this;
        }

        public MultiDimAggCommandBuilder endBuilt() {
            axes.add(this);
            return MultiDimAggCommandBuilder.this;
        }
    }

    /** The dimension filter of the command. */
    public class AggFilter {
        private final List<DimensionFilterItem> items = new ArrayList<>();

        public AggFilter setDimensionFilter(List<DimensionFilterItem> filter) {
            // Repeated calls add to the same list rather than replacing it.
            items.addAll(filter);
            return this;
        }

        public MultiDimAggCommandBuilder endBuilt() {
            // Every endBuilt call appends these items again, so calling it twice duplicates them.
            filters.addAll(items);
            return MultiDimAggCommandBuilder.this;
        }
    }
}
