/*
 * Builds cube cells from the collected values and saves them to the model's cube in one call.
 * beforeOutput sets the starting members for every cell, and handleGroupResult layers row targets
 * and carried-over source members on top, summing values that land on the same cell. doOutput then
 * lays the cells out over the union of all dimensions seen and stores the written count in
 * "InsertOlapCount".
 */
package kd.fi.bcm.business.integrationnew.output;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * Writes the collected values to the model's cube. Each value goes to the cell made of the run's
 * organisation, year, period, currency and scenario, the target defaults of the scheme, the
 * target members of its mapped row and the members it carries over from the source; values of
 * the same cell in a group are summed.
 */
public class OlapOutput extends AbstractOutput {

    /**
     * A target member of * leaves its dimension to whatever the common or carried-over members
     * supply.
     */
    private static final String ALL = "*";

    /**
     * Keyed by the whole dimension-to-member map, so values whose maps are equal share one cell;
     * Map equality ignores the order of entries.
     */
    private final Map<Map<String, String>, BigDecimal> cells = new LinkedHashMap<>(256);
    /** The members every cell of the run shares. */
    protected final Map<String, String> commonMembers = new LinkedHashMap<>(16);

    public OlapOutput(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected void beforeOutput() {
        cells.clear();
        commonMembers.clear();
        commonMembers.put("Entity", _ctx.getOrg().p2);
        commonMembers.put("Year", _ctx.getFy().p2);
        commonMembers.put("Period", _ctx.getPeriod().p2);
        commonMembers.put("Currency", _ctx.getCurrency().p2);
        commonMembers.put("Process", "IRpt");
        Object scene = _ctx.getCustomParam("scene");
        if (scene instanceof Pair) {
            // Scenario is set only when the "scene" param is a Pair, taking its second element as
            // the member.
            commonMembers.put("Scenario", (String) ((Pair<?, ?>) scene).p2);
        }
        for (DimMappedRelation.DimAndDefValRela defVal : _ctx.getTargetDefaultValsMap().values()) {
            if (!defVal.getDefVals().isEmpty()) {
                // Only the first default member of a dimension is used, and a dimension with no
                // defaults is left out.
                commonMembers.put(defVal.getDimItem().getNumber(), ((MappedDefaultVal) defVal.getDefVals().get(0)).getNumber());
            }
        }
    }

    @Override
    protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet) {
        group.forEach(row -> {
            ValueList values = resultSet.get(row);
            if (values == null) {
                return;
            }
            for (IValueItem item : values.getValueList()) {
                // Only BigDecimal values reach the cube; a value of any other type is skipped.
                if (!(item.getValue() instanceof BigDecimal)) {
                    continue;
                }
                // Copied for each value so the shared members stay untouched; later puts win, in
                // the order common members, then row targets, then carried-over members.
                Map<String, String> cell = new LinkedHashMap<>(commonMembers);
                for (MappedTargetItem target : row.getTargMapped().values()) {
                    if (!ALL.equals(target.getNumber())) {
                        cell.put(target.getMappedDim().getNumber(), target.getNumber());
                    }
                }
                for (Map.Entry<MappedDimItem, String> memb : item.getMappedMembs().entrySet()) {
                    DimMappedRelation.SingleDimRelationPair relation = row.getSrcDimRelation(memb.getKey());
                    // A carried-over member goes on the target dimension of the row's relation
                    // when one exists, otherwise on a dimension numbered like the source
                    // dimension.
                    String targetDim = relation != null && relation.getTargetDimItem() != null
                            ? relation.getTargetDimItem().getDimItem().getNumber() : memb.getKey().getNumber();
                    cell.put(targetDim, memb.getValue());
                }
                // For example, values 100 and 50 with equal cell maps leave one cell holding 150.
                cells.merge(cell, (BigDecimal) item.getValue(), BigDecimal::add);
            }
        });
    }

    @Override
    protected void doOutput() {
        if (cells.isEmpty()) {
            _ctx.putCustomParam("InsertOlapCount", 0);
            return;
        }
        Set<String> dimSet = new LinkedHashSet<>();
        // The dimensions are the union of every cell's keys, in first-seen order.
        cells.keySet().forEach(c -> dimSet.addAll(c.keySet()));
        String[] dims = dimSet.toArray(new String[0]);
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        CellSet cellSet = new CellSet(dims, new String[] {measure});
        cellSet.setFromQuery(false);
        int count = 0;
        for (Map.Entry<Map<String, String>, BigDecimal> cell : cells.entrySet()) {
            List<String> members = new ArrayList<>(dims.length);
            for (String dim : dims) {
                members.add(cell.getKey().get(dim));
            }
            // A cell with no member on some dimension of the union is not written and not counted.
            if (members.contains(null)) {
                continue;
            }
            cellSet.set(members.toArray(new String[0]), measure, cell.getValue());
            count++;
        }
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures(new String[] {measure});
        OlapServiceHelper.saveData(info, cellSet, _ctx.getModel().p2, true, false);
        // The reported count can be lower than the number of cells because of the skipped ones.
        _ctx.putCustomParam("InsertOlapCount", count);
    }
}
